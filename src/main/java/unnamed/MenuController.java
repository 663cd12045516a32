/*
 * Runs a scripted menu system for a MIDP game, together with a two-box dialogue player, music
 * playback and a small saved-settings record. Each frame, update() turns the key states and timers
 * of the current page into actions, then advances a loading queue by one step. paint() draws the
 * page, a game scene, or only the backgrounds during a transition. Pages are int scripts read from
 * Menus.bin; gotoMenu interprets one and fills the shared static state that update, paint and
 * handleAction read. update must run first, because it sets gameCanvas and loads the script table.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import calrarel.CalraRel;

/**
 * All members are static, so every caller shares one page, one loading queue, one pair of text
 * boxes and one music player.
 */
public final class MenuController {

  private static String spareText;
  /**
   * Name of the RecordStore that loadProgress and saveProgress use; record 1 holds the music flag
   * and the language index.
   */
  private static String recordStoreName;
  /**
   * Image resource paths indexed by spriteSource; a 0x30000 script command picks the index from
   * its low 15 operand bits.
   */
  private static String[] imagePaths;
  /**
   * One script per menu id. Menus.bin stores a short menu count, then for each menu a short word
   * count followed by that many ints.
   */
  private static int[][] menuTable;

  // Display
  private static GameCanvas gameCanvas;
  /**
   * Both dimensions are reset to 128 by every page header command, so layout and wrapping work on
   * a 128 by 128 area.
   */
  private static int screenWidth;
  private static int screenHeight;
  /**
   * Fonts are chosen per page by the header command's font set; hintFont is also used for the soft
   * key labels and for the dialogue hint line.
   */
  private static BitmapFont bodyFont;
  private static BitmapFont hintFont;
  private static BitmapFont headerFont;
  private static BitmapFont messageFont;

  // Rendering modes
  private static int renderMode;      // 0=menu page, 1=game scene, other=drawn by GameCanvas
  private static int backgroundColor; // Fill colour behind the background images

  // Reload the menu script every frame
  private static boolean keepOpen;

  // Values substituted for [n] in texts
  private static String[] textParams;
  /**
   * Next free slot in textParams; each 0xA0000 command restarts it at 0, so only the last
   * parameter command before a text supplies its [n] values.
   */
  private static int paramCount;

  // Header lines at the top of the page
  private static String[] headerLines;

  // Second text block (e.g. prompt text)
  private static String[] messageLines;

  private static boolean messageCentered; // Center the message lines?
  private static boolean messageVisible;
  private static int messageAlign;         // 0=top, 1=middle, 2=bottom

  // Selectable items
  private static int pageCount;
  private static int pageIndex;      // Selected item
  private static String[] textLines; // Plain text page, replaces the items when set
  private static boolean pageCentered;

  private static String[] menuItemTexts; // Item labels
  private static int[] menuItemActions;  // What happens when selected
  /**
   * Argument for each item's action; actions 22 and 23 also add it to a text id to choose the left
   * soft key label.
   */
  private static int[] menuItemArgs;
  /**
   * Index returned by the last addMenuItem, or -1 after a conditional item whose condition failed;
   * opcode 0x140000 copies it into savedResults.
   */
  private static int lastResult;

  // Key bindings of the page
  private static int bindingCount;
  /**
   * Indexes GameCanvas.keyStates; the index order follows the keyCodes table built by config
   * command 0, so 12 and 13 are the left and right soft keys.
   */
  private static short[] bindingKey;    // Key index
  private static short[] bindingAction;       // Action
  private static short[] bindingArg;       // Action argument
  private static boolean[] bindingFireOnPress; // Fire on any press, not only on bit 2
  private static int[] bindingLabel;       // Soft key label text index
  private static short[] bindingLongAction;     // Long press action
  private static short[] bindingLongArg;     // Long press argument
  private static boolean showSoftKeyLabels; // Soft key labels are shown

  // Timers
  private static int timerCount;
  /**
   * Counts down by the delta passed to update; a timer fires once it drops below zero, and
   * parameter set 1 shows timer 0 as whole thousands of this value.
   */
  private static int[] timerRemaining;
  private static int[] timerReset;      // Original value for repeat
  private static short[] timerAction;
  private static short[] timerArg;
  /**
   * A timer that does not repeat is parked at Integer.MAX_VALUE after firing instead of being
   * removed, so it keeps its slot until the next page header.
   */
  private static boolean[] timerRepeat;
  private static int[] savedResults; // Item indices kept for later replacement

  /**
   * Menu whose script was last run; -1 until the first update, which makes update load Menus.bin
   * and enter menu 0.
   */
  private static int currentMenu;
  private static int requestedMenu;
  /**
   * Target for the back actions 10, 13, 14 and 32, chosen by opcode 0xF0000.
   */
  private static int backMenu;
  /**
   * Menu ids stored by opcode 0x110000 and used by action 7; action 17 reads slot 0, the GMG
   * action 24 reads slot 1 on failure and openLink reads slot 2.
   */
  private static int[] menuReturnTargets;

  /**
   * Slide currently shown by actions 26 to 29; action 30 picks a link by it.
   */
  private static int slideIndex;
  private static int promptChoice;  // Which GMG prompt text is shown

  /**
   * Set when a page declares an image with layout bit 0x80000. While it is set, paint draws only
   * the background images. update clears it once the loading queue is empty or finished.
   */
  private static boolean transitioning;
  private static boolean reservedFlag;
  private static int queueCount;
  private static int queueBase;
  private static int queueCursor;
  private static int pendingMenuId;
  private static boolean showLoadingBar; // Show the loading bar
  /**
   * Loading queue of up to 20 steps. Type 1 loads a scene, 2 runs a config command, 3 loads an
   * image into a slot, and 0 does nothing but still takes a frame.
   */
  private static String[] queueLabels;
  private static int[] queueTypes;
  private static int[] queueArgs;
  /**
   * Set whenever a new menu is entered and cleared at the end of update. While it is set, key
   * bindings and timers are skipped, so input from the frame that opened a menu cannot also act in
   * it.
   */
  private static boolean firstFrame;
  /**
   * True while reloadMenu re-runs the current script; gotoMenu then skips the leave and enter
   * callbacks and the commands before the first opcode 0.
   */
  private static boolean reloading;

  private static Image[] spriteImages;
  /**
   * Layout bits per image slot: the low 10 bits are a Y position in thousandths of the screen
   * height, 0x7fc00 is the draw mode (0 plain, 1024 tiled, 2048 selection marker), 0x1000 marks
   * the soft-key image, 0x80000 a top image that reserves height, 0x100000 uses the thousandths Y,
   * 0x200000 centres vertically, 0x400000 centres horizontally and 0x800000 makes the image
   * visible.
   */
  private static int[] spriteLayout;
  /**
   * Index into imagePaths of each slot's image; it is -1 once released, so the next declaration of
   * that slot counts as a change and reloads.
   */
  private static int[] spriteSource;
  /**
   * Slots marked to survive menu changes; releaseImages(false) keeps them, while
   * releaseImages(true) drops them too.
   */
  private static boolean[] spriteKeep;
  /**
   * Top of the page content; it starts at topOffset on each page header and moves with it when top
   * images are loaded or released.
   */
  private static int topY;
  /**
   * Height currently reserved for top images (layout bit 0x80000); whenever it changes, topY is
   * shifted by the difference through setTopY.
   */
  private static int topOffset;
  private static int marginOffset;
  private static int topPadding;
  private static int middlePadding;
  private static int bottomPadding;
  private static int centerX;
  private static int availableHeight;
  /**
   * Slot drawn instead of text at a soft key when a bonus exists; it is set by a 0x30000 command
   * whose layout has bit 0x1000 and reset to -1 by releaseImages.
   */
  private static int bonusKeySprite;
  /**
   * Slot of the image drawn beside the selected item; -1 draws no marker images.
   */
  private static int selectionSprite;
  private static int headerY;      // Y position of the header lines
  private static int bottomY;         // Bottom boundary
  private static int messageY;      // Y position of the message lines
  private static int bodyY;     // Start Y of the body text area

  // Body text scrolling
  private static int[] pageOffsets;      // First wrapped line of each item
  /**
   * Wrapped lines of the whole item list or of the plain text page; firstVisibleLine and
   * endVisibleLine index into it.
   */
  private static String[] pageVisibleLines;
  /**
   * First drawn wrapped line; paging and item selection move it, and paintMenu stops early at
   * bottomY.
   */
  private static int firstVisibleLine;
  private static int endVisibleLine;
  /**
   * Number of body lines that fit, from computeLayout; paging and item selection scroll by it.
   */
  private static int visibleLineCount;
  private static boolean canScrollDown;
  private static boolean canScrollUp;
  private static boolean showLeftArrow;
  private static boolean showRightArrow;
  /**
   * True once a progress record was loaded or saved; condition 9 tests it.
   */
  private static boolean progressSaved;

  // Text box images
  private static Image boxFrameImage;
  private static Image boxArrowImage;
  private static Image boxPortraitImage;
  /**
   * Wrapped text of box 0 and box 1; paintTextBox draws nothing for a box whose lines are null.
   */
  private static String[] box0Lines;
  private static String[] box1Lines;

  // Arrays for text boxes
  private static int[] boxX;           // Target X position
  private static int[] boxY;           // Target Y position
  private static int[] boxDX;          // Remaining slide offset X
  private static int[] boxDY;          // Remaining slide offset Y
  private static int[] boxHomeX;
  private static int[] boxHomeY;
  private static int[] boxScroll;      // First shown line
  private static int[] boxState;       // 0 hidden, 1 sliding in, 2 sliding out, 4 text changed, 16 shown
  private static int[] boxPortrait;    // Portrait frame
  /**
   * Column of the top row (box 0) or bottom row (box 1) that is drawn with the speech tail.
   */
  private static int[] boxCursorColumn;
  private static int boxColumns;
  private static int boxWrapWidth;
  /**
   * Text lines shown at once in a box; initTextBoxes sets it to 3.
   */
  private static int boxVisibleLines;
  private static int boxTailOverlap;
  private static int boxArrowOffset;
  /**
   * Shows text hintIndex at the bottom left while boxes are drawn; it is set when a box's text is
   * fully visible or has been scrolled to its end.
   */
  private static boolean showHint;
  private static int hintIndex;

  // Cutscene
  private static int cutsceneState;
  /**
   * Box, 0 or 1, that shows the current step.
   */
  private static int activeBox;
  /**
   * Pending input: 1 scroll up, 2 scroll down, 5 next step. Modes 3 and 4 mean the text end was
   * reached, and only 5 is then accepted.
   */
  private static int cutsceneMode;
  /**
   * Text id of step 0; step n shows text cutsceneTexts + n.
   */
  private static int cutsceneTexts;
  /**
   * Index of the current step into cutsceneBoxes and cutscenePortraits, which give each step's box
   * and portrait frame.
   */
  private static int cutsceneStep;
  private static int[] cutsceneBoxes;
  private static int[] cutscenePortraits;
  /**
   * 0 selects the audio/midi content type in playMusic and other values select audio/amr; -1 until
   * a track is played.
   */
  private static int audioType;
  public static int currentTrack;
  private static Player musicPlayer;
  /**
   * Tracks for playMusic; the index played is kept in currentTrack, which action 17 plays again.
   */
  public static String[] musicFiles;

  static {
    // Same starting values as staticClinitSuperClone sets; gameCanvas and the fonts stay null
    // until the first update and the first page header.
    CalraRel.classLoaded("j");
    spareText = null;
    recordStoreName = "";
    imagePaths = new String[]{"", "logo.png", "MTEAM_logo.png", "gradient_strip.png", "menu_steak.png",
        "pause.png", "GMG/img1.png", "GMG/img2.png", "GMG/img3.png", ""};
    keepOpen = false;
    messageVisible = true;
    showSoftKeyLabels = false;
    savedResults = new int[8];
    lastResult = -1;
    slideIndex = 0;
    promptChoice = 0;
    spriteImages = new Image[10];
    spriteLayout = new int[10];
    spriteSource = new int[10];
    spriteKeep = new boolean[10];
    topOffset = 0;
    bonusKeySprite = -1;
    queueCount = 0;
    reservedFlag = false;
    transitioning = false;
    queueBase = 0;
    queueCursor = 0;
    pendingMenuId = -1;
    firstFrame = true;
    reloading = false;
    currentMenu = -1;
    requestedMenu = -1;
    backMenu = -1;
    menuReturnTargets = new int[8];
    canScrollDown = false;
    canScrollUp = false;
    showLeftArrow = false;
    showRightArrow = false;
    progressSaved = false;
    selectionSprite = -1;
    boxFrameImage = null;
    boxArrowImage = null;
    boxPortraitImage = null;
    box0Lines = null;
    box1Lines = null;
    boxX = null;
    boxY = null;
    boxDX = null;
    boxDY = null;
    boxHomeX = null;
    boxHomeY = null;
    boxScroll = null;
    boxState = null;
    boxPortrait = null;
    boxCursorColumn = null;
    cutsceneBoxes = null;
    cutscenePortraits = null;
    audioType = -1;
    musicPlayer = null;
    musicFiles = new String [] {
        "/music_theme.mid",
        "/music_maze.mid",
        "/music_shootout.mid",
        "/music_code.mid",
    };
  }

  /**
   * Runs one frame of menu logic, with delta subtracted from the timers. The order matters: key
   * bindings fire first, then timers, then one loading step. Any action that changes the menu sets
   * firstFrame, so the remaining bindings and timers of this frame stop.
   */
  public static void update(int delta) {

        // Init on first call
        if (gameCanvas == null) {
          // The first call takes the main screen and forces the first language with music and
          // sound off; loadProgress may then replace the music flag and the language from the
          // saved record.
          gameCanvas = CJCMIDlet.mainScreen;
          GameCanvas.language = GameCanvas.languages[0];
          GameCanvas.musicEnabled = false;
          GameCanvas.soundEnabled = false;

          // Load saved progress
          progressSaved = loadProgress();
        }

    // Load menu data
    if (currentMenu == -1) {
      try {
        // A read error is swallowed; the table keeps whatever rows were read, and menu 0 is
        // entered anyway.
        InputStream is = CalraRel.getResourceAsStream(gameCanvas.getClass(), "Menus.bin", "");
                DataInputStream dis = new DataInputStream(is);
                menuTable = new int[dis.readShort()][];

        for (int i = 0; i < menuTable.length; i++) {
          int length = dis.readShort();
                    menuTable[i] = new int[length];

                    for (int j = 0; j < menuTable[i].length; j++) {
                        menuTable[i][j] = dis.readInt();
                    }
                }

                dis.close();
            } catch (Throwable t) {
            }
            gotoMenu(0);
        }

        // Pages whose header sets bit 15 re-run their script every frame, so texts built from [n]
        // parameters and conditional items follow changing values such as timer 0.
        if (keepOpen) {
          reloadMenu();
        }

        // Save/clear key states
        byte[] prevKeys = new byte[20];
        // Snapshots the key states, then keeps only bit 0 in the shared array, so the bits with
        // values 2 and 4 are acted on once while bit 0 remains.
        for (int i = 0; i < prevKeys.length; i++) {
            prevKeys[i] = GameCanvas.keyStates[i];
            GameCanvas.keyStates[i] &= 1;
        }

        // Process key bindings
        int i = 0;
        while (i < bindingCount) {
            // Stops on the first frame of a page, including when an earlier binding in this loop
            // switched menus and so reset the binding arrays.
            if (firstFrame) break;

            // Single click
            if ((prevKeys[bindingKey[i]] & 3) != 0 &&
                  (bindingFireOnPress[i] || (prevKeys[bindingKey[i]] & 2) != 0)) {
                handleAction(bindingKey[i], bindingAction[i], bindingArg[i]);
                }
            // Long press, unless the click above changed the menu
            if (!firstFrame && (prevKeys[bindingKey[i]] & 4) != 0) {
          if (bindingLongAction[i] != 0) {
            handleAction(bindingKey[i], bindingLongAction[i], bindingLongArg[i]);
          }
            }
            i++;
        }

        // Process timers
        int t = 0;
        while (t < timerCount) {
          if (firstFrame) break;

            // Example: a timer of 3000 with delta 50 fires on its 61st frame, when 3000 - 61 * 50
            // = -50. A repeating timer then restarts at 3000, dropping the 50 overshoot.
            timerRemaining[t] -= delta;
            if (timerRemaining[t] < 0) {
            handleAction(-1, timerAction[t], timerArg[t]);
                // Both assignments are skipped when the action changed the menu, because that page
                // header already reset these slots.
                if (!firstFrame && timerRepeat[t]) {
                    timerRemaining[t] = timerReset[t];
                } else if (!firstFrame) {
                    timerRemaining[t] = Integer.MAX_VALUE;
                }
            }
            t++;
        }

        // Queue processing (one loading step per frame)
        if (queueCount != 0) {
            // Steps run only while queueCursor is below queueCount. The frame where it equals
            // queueCount loads nothing and finishes the queue, so n entries take n + 1 frames.
            int idx = queueCursor;
            if (idx < 0) idx = 0;

            if (queueCursor < queueCount) {
                try {
                    switch (queueTypes[idx]) {
                        case 1: {
                            gameCanvas.loadScene(queueArgs[idx]);
                            break;
                        }

                        case 2: {
                            // Config commands: 0 builds the key map, 1 loads the main font, 2
                            // makes largeFont the same font and 4 applies options; other values do
                            // nothing.
                            int cfgCmd = queueArgs[idx];
                            switch (cfgCmd) {
                                case 0: {
                                    GameCanvas.keyMap = new KeyMap();
                                    GameCanvas.keyMap.load("/keys.cfg");

                                    // The order of this table fixes the key indices used by
                                    // bindings: 0 to 11 the keypad keys, 12 and 13 the left and
                                    // right soft keys, 14 to 17 up, down, left and right, 18 the
                                    // centre key and 19 the centre soft key.
                                    GameCanvas.keyCodes = new int[20];
                                    GameCanvas.keyCodes[0] = KeyMap.getKey0();
                                    GameCanvas.keyCodes[1] = KeyMap.getKey1();
                                    GameCanvas.keyCodes[2] = KeyMap.getKey2();
                                    GameCanvas.keyCodes[3] = KeyMap.getKey3();
                                    GameCanvas.keyCodes[4] = KeyMap.getKey4();
                                    GameCanvas.keyCodes[5] = KeyMap.getKey5();
                                    GameCanvas.keyCodes[6] = KeyMap.getKey6();
                                    GameCanvas.keyCodes[7] = KeyMap.getKey7();
                                    GameCanvas.keyCodes[8] = KeyMap.getKey8();
                                    GameCanvas.keyCodes[9] = KeyMap.getKey9();
                                    GameCanvas.keyCodes[10] = KeyMap.getKeyStar();
                                    GameCanvas.keyCodes[11] = KeyMap.getKeyPound();
                                    GameCanvas.keyCodes[12] = KeyMap.getSoftLeft();
                                    GameCanvas.keyCodes[13] = KeyMap.getSoftRight();
                                    GameCanvas.keyCodes[14] = KeyMap.getKeyUp();
                                    GameCanvas.keyCodes[15] = KeyMap.getKeyDown();
                                    GameCanvas.keyCodes[16] = KeyMap.getKeyLeft();
                                    GameCanvas.keyCodes[17] = KeyMap.getKeyRight();
                                    GameCanvas.keyCodes[18] = KeyMap.getKeyCentre();
                                    GameCanvas.keyCodes[19] = KeyMap.getSoftCentre();

                                    // A failed settings store is ignored; the key codes above stay
                                    // in use.
                                    try {
                                        gameCanvas.storeSettings(GameCanvas.keyMap, GameCanvas.getVersion());
                                    } catch (Throwable ex) {
                                    }
                                    break;
                                }

                                case 1: {
                                    try {
                                        GameCanvas.smallFont = new BitmapFont();
                                        GameCanvas.smallFont.load("/mainfont.bin", "/mainfont.alphabet", "/mainfont.png",
                                            null, '.', 8);
                                        GameCanvas.smallFont.setLetterSpacing(1);
                                        GameCanvas.smallFont.setLineHeight(13);
                                        gameCanvas.mainFont = GameCanvas.smallFont;
                                    } catch (Exception ex) {
                                    }
                                    break;
                                }

                                case 2: {
                                    try {
                                        GameCanvas.largeFont = GameCanvas.smallFont;
                                    } catch (Exception ex) {
                                    }
                                    break;
                                }

                                case 4: {
                                    GameCanvas.applyOptions();
                                    break;
                                }
                            }
                            break;
                        }

                        case 3: {

                            // An exception while loading is swallowed by the catch below, and the
                            // queue still advances.
                            int slot = queueArgs[idx];
                            spriteImages[slot] = gameCanvas.loadImage(imagePaths[spriteSource[slot]]);
                            int height = 0;

                            // Mode 2048 marks the image as the selection marker that paintMenu
                            // draws beside the selected item.
                            if ((spriteLayout[slot] & 0x7fc00) == 2048) {
                                selectionSprite = slot;
                            }

                            // Handle top-anchored images
                            if ((spriteLayout[slot] & 0x80000) != 0) {
                                height = spriteImages[slot].getHeight();

                                if ((spriteLayout[slot] & 0x200000) != 0
                                        && (spriteLayout[slot] & 0x80000) != 0) {
                                    height = height + screenHeight >> 1;
                                }
                            }

                            // Only a taller image moves the content down; the difference is added
                            // to topY, which recomputes the layout.
                            if (height > topOffset) {
                                setTopY(topY + height - topOffset);
                                topOffset = height;
                            }

                            break;
                        }
                    }
                } catch (Throwable ex) {
                }
            }

            // After the last step, the finishing frame tells GameCanvas the menu is entered and
            // then follows a next-menu id given by a queue entry. Every other step re-runs the
            // script so the loading label parameter can move on.
            queueCursor++;
            if (queueCursor > queueCount) {
                queueCount = 0;
                transitioning = false;
                GameCanvas.enterMenu(currentMenu);
                if (pendingMenuId != -1) {
                    gotoMenu(pendingMenuId);
                }
            } else {
                reloadMenu();
            }
        } else {
            transitioning = false;
        }

        // Cleared last, so the bindings and timers of a menu entered in this frame start working
        // on the next frame.
        firstFrame = false;
  }


  // PAINT

  public static void paint(Graphics g) {
      // Draws one frame; any exception drops the rest of the frame.
      try {
          // During a transition only the backgrounds are drawn, and the soft key labels are left
          // out.
          if (transitioning) {
              paintSprites(g);
          } else {
              switch (renderMode) {
                  case 0:
                      paintMenu(g);
                      break;
                  case 1:
                      gameCanvas.paintScene(g);
                      break;
                  default:
                      GameCanvas.drawScene(g, renderMode);
                      break;
              }

              // Soft key labels
              if (showSoftKeyLabels) {
                  // Labels sit on the last hintFont line: the left soft key's text starts 6 px
                  // from the left edge, and the right one's ends 6 px from the right edge.
                  if (bodyFont != null) {
                      int x = screenWidth - 6;
                      int y = screenHeight - hintFont.getLineHeight();
                      boolean hasBonus = false;
                      if (bindingCount > 0) {
                          g.setClip(0, 0, screenWidth, screenHeight);
                          for (int i = 0; i < bindingCount; i++) {
                              int textId = bindingLabel[i];
                              if (textId != -1) {
                                  // Text 47 appears only when GameCanvas reports a bonus; the
                                  // result is kept for later bindings in this loop.
                                  if (textId == 47) {
                                      hasBonus = GameCanvas.hasBonus();
                                  }
                                  if (bindingKey[i] == 12) {
                                      // With a soft-key image and a bonus, the image is drawn in
                                      // the bottom corner in place of the text.
                                      if (bonusKeySprite >= 0 && hasBonus) {
                                          int imageY = screenHeight - spriteImages[bonusKeySprite].getHeight();
                                          g.drawImage(spriteImages[bonusKeySprite], 0, imageY, Graphics.TOP | Graphics.LEFT);
                                      } else if (textId != 47 || hasBonus) {
                                          hintFont.drawString(g, gameCanvas.texts[textId], 6, y, false);
                                      }
                                  } else if (bindingKey[i] == 13) {
                                      if (bonusKeySprite >= 0 && hasBonus) {
                                          int imageX = screenWidth - spriteImages[bonusKeySprite].getWidth();
                                          int imageY = screenHeight - spriteImages[bonusKeySprite].getHeight();
                                          g.drawImage(spriteImages[bonusKeySprite], imageX, imageY, Graphics.TOP | Graphics.LEFT);
                                      } else if (textId != 47 || hasBonus) {
                                          int hintSize = hintFont.measureWidth(gameCanvas.texts[textId]);
                                          hintFont.drawString(g, gameCanvas.texts[textId], x - hintSize, y, false);
                                      }
                                  }
                              }
                          }
                      }
                  }
              }
          }

          // Draw loading progress bar
          if (queueCount != 0 && showLoadingBar) {
              // Frame 0 makes the fill end at the start of the current step.
              drawProgressBar(g, queueCursor, queueCount, 0);
          }
      } catch (Throwable t) {
      }
  }

  // LAYOUT

  // Returns the number of body lines that fit
  private static int computeLayout() {

    // Example on the 128 px screen: centerX = 14 + (94 >> 1) = 61, the middle of the 94 px wrap
    // width that starts at x 14. With topY 0 and the default paddings 0, 0 and 10, availableHeight
    // = 128 - 12 - 10 = 106 and bodyY = 10.
    centerX = 14 + (screenWidth - 34 >> 1);
    availableHeight = screenHeight - 12 - topY - topPadding - middlePadding - bottomPadding;
    headerY = topY + topPadding;
    bottomY = screenHeight - 6;
    bodyY = topY + topPadding + middlePadding + bottomPadding;
    // The header takes its height plus a 6 px gap from the body area.
    if (headerLines != null) {
      availableHeight -= headerHeight() + 6;
      bodyY += headerHeight() + 6;
    }
    // Soft key labels reserve one hintFont line and 2 px at the bottom.
    if (showSoftKeyLabels) {
      availableHeight -= hintFont.getLineHeight() + 2;
      bottomY -= hintFont.getLineHeight() + 2;
    }
    messageY = bodyY + topPadding + middlePadding;
    // Message lines are placed at the top, middle or bottom of the remaining area, and the body
    // then starts 6 px below them.
    if (messageLines != null) {
      switch(messageAlign) {
        case 0:
          messageY = bodyY;
          break;
        case 1:
          messageY = bodyY + (availableHeight - messageHeight() >> 1);
          break;
        case 2:
          messageY = bottomY - messageHeight();
          break;
      }
      bodyY = messageY + messageHeight() + 6;
      availableHeight = bottomY - bodyY;
    }
    // Each body line takes the font height plus 4 px; for example, 106 / (13 + 4) = 6 lines.
    return availableHeight / (bodyFont.getLineHeight() + 4);
  }

  // Calculate the header height
  private static int headerHeight() {
    // Lines are 4 px apart with no gap after the last; for example, two 13 px lines give 17 * 2 -
    // 4 = 30.
    return (headerFont.getLineHeight() + 4) * headerLines.length - 4;
  }

  // Calculate the message height
  private static int messageHeight() {
    return (messageFont.getLineHeight() + 4) * messageLines.length - 4;
  }

  // SPRITE PAINTING

  // Clears the screen and draws the visible background images
  private static void paintSprites(Graphics g) {
    // Clears the whole screen with backgroundColor first, then draws slots 0 to 9 in order, so
    // later slots cover earlier ones. Only images with the 0x800000 bit are drawn.
    g.setClip(0, 0, screenWidth, screenHeight);
    g.setColor(backgroundColor);
    g.fillRect(0, 0, screenWidth, screenHeight);

    for (int i = 0; i < 10; i++) {
      if (spriteImages[i] != null && (spriteLayout[i] & 0x800000) != 0) {
        int layout = spriteLayout[i];

        int x = 0;
        int y = 0;
        int anchor;

        // Determine X anchor
        if ((layout & 0x400000) != 0) {
          x = screenWidth >> 1;
          anchor = Graphics.HCENTER;
        } else {
          anchor = Graphics.LEFT;
        }

        // Determine Y anchor
        if ((layout & 0x100000) != 0) {
          // The low 10 bits are thousandths of the screen height; for example, 500 on a 128 px
          // screen gives y 64.
          y = screenHeight * (layout & 0x3ff) / 1000;
          anchor |= Graphics.TOP;
        } else if ((layout & 0x200000) != 0) {
          y = screenHeight >> 1;
          anchor |= Graphics.VCENTER;
        } else {
          anchor |= Graphics.TOP;
        }

        // Reset clip for full screen drawing
        g.setClip(0, 0, screenWidth, screenHeight);

        // Draw based on mode
        int mode = layout & 0x7fc00;
        // Only modes 0 and 1024 are drawn here; other modes, such as the 2048 selection marker,
        // are left to paintMenu.
        switch (mode) {
          case 0:
            g.drawImage(spriteImages[i], x, y, anchor);
            break;

          case 1024:
            // Tiled pattern mode
            int tileWidth = spriteImages[i].getWidth();
            int tileHeight = spriteImages[i].getHeight();

            for (int tileY = 0; tileY < screenHeight; tileY += tileHeight) {
              for (int tileX = 0; tileX < screenWidth; tileX += tileWidth) {
                g.drawImage(spriteImages[i], tileX, tileY,
                    Graphics.TOP | Graphics.LEFT);
              }
            }
            break;
        }
      }
    }
  }



  // MENU PAINTING

  public static void paintMenu(Graphics g) {
    // Draws the page in layers: backgrounds, centred header lines, message lines, then either the
    // text page or the item list, and finally the scroll and slide arrows.
    paintSprites(g);

    g.setClip(0, 0, screenWidth, screenHeight);

    // Header lines
    if (headerLines != null && headerFont != null) {
      int y = headerY;
      for (int i = 0; i < headerLines.length; i++) {
        int textWidth = headerFont.measureWidth(headerLines[i]);
        headerFont.draw(g, headerLines[i], centerX - (textWidth >> 1), y, false);
        y += headerFont.getLineHeight() + 4;
      }
    }

    // Message lines
    if (messageLines != null && messageVisible) {
      int y = messageY;
      for (int i = 0; i < messageLines.length; i++) {
        if (messageCentered) {
          int textWidth = messageFont.measureWidth(messageLines[i]);
          messageFont.draw(g, messageLines[i], centerX - (textWidth >> 1), y, false);
        } else {
          messageFont.draw(g, messageLines[i], 8, y, false);
        }
        y += messageFont.getLineHeight() + 4;
      }
    }

    // Middle text area (using bodyFont)
    int yPos = bodyY;

    // A text page replaces the item list; both draw from pageVisibleLines between firstVisibleLine
    // and endVisibleLine.
    if (textLines != null) {
      // Plain text page
      for (int x = firstVisibleLine; x < endVisibleLine; x++) {
        if (pageCentered) {
          int textWidth = bodyFont.measureWidth(pageVisibleLines[x]);
          bodyFont.draw(g, pageVisibleLines[x], centerX - (textWidth >> 1), yPos, false);
        } else {
          bodyFont.draw(g, pageVisibleLines[x], 8, yPos, false);
        }
        yPos += bodyFont.getLineHeight() + 4;
        // Stops before a line whose glyphs would pass bottomY.
        if (yPos + bodyFont.getLineHeight() > bottomY) break;
      }
    } else if (pageCount != 0) {
      // Selectable items
      int selectionStart = pageOffsets[pageIndex];
      int selectionEnd = pageOffsets[pageIndex + 1];

      for (int y = firstVisibleLine; y < endVisibleLine; y++) {
        int lineWidth = bodyFont.measureWidth(pageVisibleLines[y]);

        // Draw selection markers
        if (y == selectionStart) {
          if (selectionSprite != -1) {
            g.drawImage(spriteImages[selectionSprite],
                centerX - (lineWidth >> 1) - spriteImages[selectionSprite].getWidth() - 1,
                yPos, Graphics.TOP | Graphics.LEFT);
            g.drawImage(spriteImages[selectionSprite],
                centerX + (lineWidth >> 1) + 4,
                yPos, Graphics.TOP | Graphics.LEFT);
          } else {
            g.setClip(0, 0, screenWidth, screenHeight);
            g.setColor(0xFFFFFF);
          }
        }

        boolean isSelected = (y >= selectionStart && y < selectionEnd);
        bodyFont.draw(g, pageVisibleLines[y], centerX - (lineWidth >> 1), yPos, isSelected);
        yPos += bodyFont.getLineHeight() + 4;
        if (yPos + bodyFont.getLineHeight() > bottomY) break;
      }
    }

    // Scroll indicators for middle area
    if (canScrollUp) {
      g.setClip(0, 0, screenWidth, screenHeight);
      g.setColor(0xFFFFFF);
      g.drawLine(screenWidth - 6 - 8, bodyY + 8,
          screenWidth - 6 - 4, bodyY);
      g.drawLine(screenWidth - 6, bodyY + 8,
          screenWidth - 6 - 4, bodyY);
    }

    if (canScrollDown) {
      g.setClip(0, 0, screenWidth, screenHeight);
      g.setColor(0xFFFFFF);
      g.drawLine(screenWidth - 6 - 8, bodyY + availableHeight - 8,
          screenWidth - 6 - 4, bodyY + availableHeight);
      g.drawLine(screenWidth - 6, bodyY + availableHeight - 8,
          screenWidth - 6 - 4, bodyY + availableHeight);
    }

    // Left/right arrow indicators
    if (showLeftArrow) {
      int arrowY = screenHeight >> 1;
      g.setClip(0, 0, screenWidth, screenHeight);
      g.setColor(0xFFFFFF);
      g.drawLine(6, arrowY, 16, arrowY - 10);
      g.drawLine(6, arrowY, 16, arrowY + 10);
    }

    if (showRightArrow) {
      int arrowX = screenWidth - 6;
      int arrowY = screenHeight >> 1;
      g.setClip(0, 0, screenWidth, screenHeight);
      g.setColor(0xFFFFFF);
      g.drawLine(arrowX, arrowY, arrowX - 10, arrowY - 10);
      g.drawLine(arrowX, arrowY, arrowX - 10, arrowY + 10);
    }
  }

  // MENU SCRIPT

  private static void reloadMenu() {
    // Re-runs the current script without the leave and enter callbacks and without its setup part;
    // gotoMenu handles the skipping.
    reloading = true;
    gotoMenu(currentMenu);
  }

  // Runs the script of a menu; each word holds an opcode in the high half and an operand in the low half
  public static void gotoMenu(int menuId) {
    // A real menu change starts a fresh first frame, drops any pending next menu, notifies the
    // canvas of leaving and entering, and releases images not marked keep.
    if (!reloading) {
      firstFrame = true;
      pendingMenuId = -1;
      gameCanvas.onMenuLeave(currentMenu);
      GameCanvas.onMenuChange(menuId);
      releaseImages(false);
    }
    requestedMenu = menuId;
    int pos = 0;
    if (requestedMenu != -1) {
      // Asking for a different menu during a reload is treated as a full entry.
      if (currentMenu != requestedMenu) {
        reloading = false;
      }
      currentMenu = requestedMenu;
      int[] script = menuTable[requestedMenu];
      int length = script.length;
      // On a reload, commands before the first opcode 0 still consume their words but change
      // nothing. Opcode 0 turns execution on, so only the part after it runs again.
      boolean active = !reloading;
      // 2: skip the next command, 1: resume after it
      int branchState = 0;
      boolean running = true;
      // An exception from any command ends the script at that point, skipping the layout step;
      // reloading is cleared either way.
      try {
        while (pos < length && running) {
          int word = script[pos++];
          // Example: word 0x50003 gives operand 3 and opcode 0x50000.
          int operand = word & 0xffff;
          int opcode = word ^ operand;
          switch (opcode) {
            case 0: // end of setup
              // Opcode 0 ends the setup part: it wraps the items or the text page, computes how
              // many lines fit and updates the scroll arrows.
              if (bodyFont != null) {
                if (pageCount > 0) {
                  rebuildItems();
                } else if (textLines != null) {
                  endVisibleLine = (pageVisibleLines = textLines).length;
                }
                visibleLineCount = computeLayout();
              }
              updateScrollFlags();
              active = true;
              branchState = 0;
              break;
            case 0x10000: // page header, resets the page
              if (active) {
                // Operand bit 15 requests reloading every frame, and the low 15 bits choose the
                // font set. The next word is the background colour, and the word after it is
                // skipped.
                boolean reload = (operand & 0x8000) != 0;
                int fontSet = operand & 0x7fff;
                int color = script[pos++];
                pos++;
                showLoadingBar = false;
                headerFont = null;
                messageFont = null;
                bodyFont = null;
                gameCanvas = CJCMIDlet.mainScreen;
                keepOpen = false;
                backgroundColor = 0;
                renderMode = 0;
                // The header resets every per-page collection to empty: 13 text parameters, 50
                // items, 32 key bindings, 2 timers and 20 queue entries. The arrays are created on
                // the first header and reused afterwards.
                if (textParams == null) {
                  textParams = new String[13];
                } else {
                  for (int i = 0; i < textParams.length; i++) {
                    textParams[i] = null;
                  }
                }
                paramCount = 0;
                if (headerLines != null) {
                  for (int i = 0; i < headerLines.length; i++) {
                    headerLines[i] = null;
                  }
                  headerLines = null;
                }
                if (messageLines != null) {
                  for (int i = 0; i < messageLines.length; i++) {
                    messageLines[i] = null;
                  }
                  messageLines = null;
                }
                messageCentered = true;
                messageAlign = 0;
                messageVisible = true;
                if (menuItemTexts == null) {
                  menuItemTexts = new String[50];
                  menuItemActions = new int[50];
                  menuItemArgs = new int[50];
                  // Holds one entry more than the items, so the end offset of the last item fits.
                  pageOffsets = new int[51];
                } else {
                  for (int i = 0; i < 50; i++) {
                    menuItemTexts[i] = null;
                    menuItemActions[i] = -1;
                    menuItemArgs[i] = -1;
                  }
                }
                pageCount = 0;
                pageIndex = 0;
                if (textLines != null) {
                  for (int i = 0; i < textLines.length; i++) {
                    textLines[i] = null;
                  }
                  textLines = null;
                }
                pageCentered = false;
                if (bindingKey == null) {
                  bindingKey = new short[32];
                  bindingFireOnPress = new boolean[32];
                  bindingAction = new short[32];
                  bindingArg = new short[32];
                  bindingLabel = new int[32];
                  bindingLongAction = new short[32];
                  bindingLongArg = new short[32];
                } else {
                  for (int i = 0; i < 32; i++) {
                    bindingKey[i] = -1;
                    bindingAction[i] = 0;
                    bindingArg[i] = -1;
                    bindingLabel[i] = -1;
                    bindingFireOnPress[i] = false;
                    bindingLongAction[i] = 0;
                    bindingLongArg[i] = -1;
                  }
                }
                bindingCount = 0;
                showSoftKeyLabels = false;
                if (timerReset == null) {
                  timerRemaining = new int[2];
                  timerReset = new int[2];
                  timerAction = new short[2];
                  timerArg = new short[2];
                  timerRepeat = new boolean[2];
                } else {
                  for (int i = 0; i < 2; i++) {
                    timerRemaining[i] = -1;
                    timerReset[i] = -1;
                    timerAction[i] = -1;
                    timerArg[i] = -1;
                    timerRepeat[i] = false;
                  }
                }
                timerCount = 0;
                if (queueLabels == null) {
                  queueLabels = new String[20];
                  queueTypes = new int[20];
                  queueArgs = new int[20];
                } else if (queueCount != 0) {
                  for (int i = 0; i < queueCount; i++) {
                    queueLabels[i] = null;
                    queueTypes[i] = -1;
                    queueArgs[i] = -1;
                  }
                }
                queueCount = 0;
                queueCursor = 0;
                queueBase = 0;
                pendingMenuId = -1;
                firstVisibleLine = 0;
                endVisibleLine = 0;
                slideIndex = 0;
                promptChoice = 0;
                showRightArrow = false;
                showLeftArrow = false;
                // Layout works on a fixed 128 by 128 area with a 10 px bottom padding until opcode
                // 0x180000 changes the paddings.
                screenWidth = 128;
                screenHeight = 128;
                topPadding = 0;
                middlePadding = 0;
                bottomPadding = 10;
                switch (fontSet) {
                  case 1:
                    headerFont = GameCanvas.smallFont;
                    messageFont = GameCanvas.smallFont;
                    bodyFont = GameCanvas.largeFont;
                    hintFont = GameCanvas.largeFont;
                    break;
                  case 2:
                    headerFont = GameCanvas.smallFont;
                    messageFont = GameCanvas.largeFont;
                    bodyFont = GameCanvas.largeFont;
                    hintFont = GameCanvas.largeFont;
                    break;
                  default:
                    headerFont = GameCanvas.smallFont;
                    messageFont = GameCanvas.largeFont;
                    bodyFont = GameCanvas.smallFont;
                    hintFont = GameCanvas.largeFont;
                    break;
                }
                // Content starts below the height still reserved for kept top images.
                topY = topOffset;
                marginOffset = 0;
                backgroundColor = color;
                keepOpen = reload;
                break;
              }
              // Inactive commands skip exactly the words their active form reads; these counts
              // must match, or the rest of the script is read out of step.
              pos += 2;
              break;
            case 0x20000: // loading queue entry
              if (active) {
                // Words: a label text id (-1 for none), the type in the high half and the argument
                // in the low half, then a next-menu id (-1 for none) that update enters once the
                // queue finishes.
                int labelId = script[pos++];
                int packed = script[pos++];
                int arg = packed & 0xffff;
                int nextMenu = script[pos++];
                int type = packed >> 16;
                if (gameCanvas.texts != null && labelId != -1) {
                  enqueue(gameCanvas.texts[labelId], type, arg, nextMenu);
                  break;
                }
                enqueue(null, type, arg, nextMenu);
                break;
              }
              pos += 3;
              break;
            case 0x30000: // background image slot
              if (active) {
                // Operand bit 15 keeps the image across menus, and the low 15 bits index
                // imagePaths. The next word holds the slot in its top byte and the layout in its
                // low 24 bits.
                int source = operand & 0x7fff;
                int keepBit = operand ^ source;
                int packed = script[pos++];
                int layout = packed & 0xffffff;
                int slot = packed >> 24;
                boolean keep = keepBit != 0;
                if (slot >= 0 && slot < 10) {
                  spriteLayout[slot] = layout;
                  if ((layout & 0x80000) != 0) {
                    transitioning = true;
                  }
                  if ((layout & 0x1000) != 0) {
                    bonusKeySprite = slot;
                  }
                  spriteKeep[slot] = keep;
                  // A changed image is dropped and queued for loading as type 3. An unchanged one
                  // only gets an empty type 0 step, which costs a frame but does not turn on the
                  // loading bar.
                  if (spriteSource[slot] != source) {
                    spriteSource[slot] = source;
                    spriteImages[slot] = null;
                    System.gc();
                    enqueue(null, 3, slot, -1);
                    break;
                  }
                  enqueue(null, 0, slot, -1);
                }
                break;
              }
              pos++;
              break;
            case 0x40000: // header text
              if (active) {
                String text = gameCanvas.texts[script[pos++]];
                // Header and message texts wrap to screenWidth - 34, which is 94 px on the fixed
                // 128 px width.
                headerLines = headerFont.wrapText(formatText(text, textParams), screenWidth - 34);
                break;
              }
              pos++;
              break;
            case 0x50000: // menu item
              if (active) {
                // Words: a text id, then the action in the high half and the argument in the low
                // half. The [n] parameters are filled in now, so parameter commands must come
                // first.
                int textId = script[pos++];
                int packed = script[pos++];
                int arg = packed & 0xffff;
                lastResult = addMenuItem(gameCanvas.texts[textId], packed >> 16, arg, textParams);
                break;
              }
              pos += 2;
              break;
            case 0x60000: // key binding
              if (active) {
                int packed = script[pos++];
                int arg = packed & 0xffff;
                // Operand bit 15 makes the binding fire on any press, and the low 15 bits are the
                // key index. A key already bound on this page is overwritten.
                bindKey(operand & 0x7fff, packed >> 16, arg, -1, (operand & 0x8000) != 0, 0, 0);
                break;
              }
              pos++;
              break;
            case 0x70000: // timer
              if (active) {
                // Words: the delay, then the action and argument. Operand bit 0 makes the timer
                // repeat. Unless bit 1 is set, a timer with the same action, argument and delay is
                // not added again, which keeps reloaded scripts from stacking copies. Only two
                // timers fit, and further ones are ignored.
                int delay = script[pos++];
                int packed = script[pos++];
                int arg = packed & 0xffff;
                int action = packed >> 16;
                boolean unique = (operand & 2) == 0;
                boolean repeat = (operand & 1) != 0;
                int found = -1;
                if (unique) {
                  for (int i = 0; i < timerCount; i++) {
                    if (timerAction[i] == (short) action && timerArg[i] == (short) arg && timerReset[i] == delay) {
                      found = i;
                      break;
                    }
                  }
                }
                if (found == -1 && timerCount < 2) {
                  timerReset[timerCount] = delay;
                  timerAction[timerCount] = (short) action;
                  timerArg[timerCount] = (short) arg;
                  timerRepeat[timerCount] = repeat;
                  timerRemaining[timerCount++] = delay;
                }
                break;
              }
              pos += 2;
              break;
            case 0x80000: // message text, or the GMG prompt for text 57
              if (active) {
                int align = operand & 0x7fff;
                int centeredBit = operand ^ align;
                String promptText = null;
                int textId = script[pos++];
                // Text id 57 is replaced by the GMG-Prompt or GMG-Close property, chosen by
                // promptChoice, and shown as a centred text page. Other ids set the message lines,
                // and a null text leaves the old ones.
                if (textId != 57) {
                  String text = gameCanvas.texts[textId];
                  if (text != null) {
                    messageLines = messageFont.wrapText(formatText(text, textParams), screenWidth - 34);
                    messageCentered = centeredBit != 0;
                    messageAlign = align;
                  }
                  break;
                }
                if (promptChoice == 0) {
                  promptText = getProperty("GMG-Prompt", true);
                } else if (promptChoice == 1) {
                  promptText = getProperty("GMG-Close", true);
                }
                if (promptText != null) {
                  setText(promptText, textParams, true);
                }
                break;
              }
              pos++;
              break;
            case 0x90000: // message text with immediate layout
              if (active) {
                int align = operand & 0x7fff;
                int centeredBit = operand ^ align;
                String text = gameCanvas.texts[script[pos++]];
                // Layout is computed at once so that later commands in the script see the new
                // positions.
                messageLines = messageFont.wrapText(formatText(text, textParams), screenWidth - 34);
                messageCentered = centeredBit != 0;
                messageAlign = align;
                computeLayout();
                break;
              }
              pos++;
              break;
            case 0xA0000: // fill text parameters
              if (active) {
                // Each set refills the parameters from slot 0. Example for set 1: a remaining time
                // of 1500 gives 1 and text 16, while 2500 gives 2 and text 17.
                paramCount = 0;
                switch (operand) {
                  case 0:
                    textParams[paramCount++] = GameCanvas.getStatusText();
                    break;
                  case 1:
                    textParams[paramCount++] = GameCanvas.musicEnabled ? gameCanvas.texts[39] : gameCanvas.texts[40];
                    textParams[paramCount++] = Integer.toString(timerRemaining[0] / 1000);
                    if (timerRemaining[0] < 2000 && timerRemaining[0] >= 1000) {
                      textParams[paramCount++] = gameCanvas.texts[16];
                      break;
                    }
                    textParams[paramCount++] = gameCanvas.texts[17];
                    break;
                  case 2:
                    textParams[paramCount++] = GameCanvas.midlet.getAppProperty("MIDlet-Name");
                    textParams[paramCount++] = GameCanvas.midlet.getAppProperty("MIDlet-Vendor");
                    textParams[paramCount++] = GameCanvas.midlet.getAppProperty("MIDlet-Version");
                    textParams[paramCount++] = gameCanvas.texts[62];
                    textParams[paramCount++] = gameCanvas.texts[63];
                    break;
                  case 3: {
                    int cursor;
                    // During the finishing frame, queueCursor equals queueCount, so the label of
                    // the last entry is shown.
                    if ((cursor = queueCursor) >= queueCount) {
                      cursor = queueCount - 1;
                    }
                    textParams[paramCount++] = queueLabels[cursor];
                    break;
                  }
                  case 4: {
                    textParams[paramCount++] = GameCanvas.soundEnabled ? gameCanvas.texts[39] : gameCanvas.texts[40];
                    int level;
                    if ((level = getVolumeLevel()) == 0) {
                      textParams[paramCount++] = gameCanvas.texts[40];
                    } else {
                      // Volume levels run from 0 to 5; for example, level 3 shows 60%. Level 0,
                      // with music off, shows text 40 instead.
                      int percent = level * 100 / 5;
                      textParams[paramCount++] = Integer.toString(percent) + "%";
                    }
                    int index;
                    // The language's position in GameCanvas.languages picks text index + 2; an
                    // unknown language counts as the first.
                    for (index = 0; index < GameCanvas.languages.length && GameCanvas.language != GameCanvas.languages[index]; index++) {}
                    if (index >= GameCanvas.languages.length) {
                      index = 0;
                    }
                    textParams[paramCount++] = gameCanvas.texts[index + 2];
                    break;
                  }
                  case 5:
                    // The total score plus 12 level scores fill all 13 parameter slots.
                    textParams[paramCount++] = Integer.toString(GameCanvas.getTotalScore());
                    for (int i = 0; i < 12; i++) {
                      textParams[paramCount++] = Integer.toString(GameCanvas.getLevelScore(i));
                    }
                    break;
                  default:
                    break;
                }
              }
              break;
            case 0xB0000: // plain text page
              if (active) {
                int textId;
                // Operand 1 centres the page. Text 64 is shown followed by a blank line and text
                // 61.
                if ((textId = script[pos++]) != 68) {
                  if (textId != 64) {
                    setText(gameCanvas.texts[textId], textParams, operand == 1);
                    break;
                  }
                  setText(gameCanvas.texts[64] + "\n\n" + gameCanvas.texts[61], textParams, operand == 1);
                  break;
                }
                setText((String) null + "\n[0]", textParams, operand == 1);
                break;
              }
              pos++;
              break;
            case 0xC0000: // render mode
              if (active) {
                // Takes no extra word.
                renderMode = operand;
              }
              break;
            case 0xD0000: // key binding with soft key label
              if (active) {
                // Like 0x60000, with one more word: the text id of the soft key label.
                int packed = script[pos++];
                int arg = packed & 0xffff;
                bindKey(operand & 0x7fff, packed >> 16, arg, script[pos++], (operand & 0x8000) != 0, 0, 0);
                break;
              }
              pos += 2;
              break;
            case 0xE0000: // conditional menu item
              // A failed condition sets lastResult to -1, so a following 0x140000 records that no
              // item exists, and a later 0x150000 for that slot does nothing.
              if (active && checkCondition(operand)) {
                int textId = script[pos++];
                int packed = script[pos++];
                int arg = packed & 0xffff;
                lastResult = addMenuItem(gameCanvas.texts[textId], packed >> 16, arg, textParams);
                break;
              }
              if (active) {
                lastResult = -1;
              }
              pos += 2;
              break;
            case 0xF0000: // back target, -2 keeps the current one
              if (active) {
                int ifTrue;
                // Words: the menu for a true condition, then the menu for a false one; -2 in
                // either keeps the current backMenu.
                if ((ifTrue = script[pos++]) == -2) {
                  ifTrue = backMenu;
                }
                int ifFalse;
                if ((ifFalse = script[pos++]) == -2) {
                  ifFalse = backMenu;
                }
                backMenu = checkCondition(operand) ? ifTrue : ifFalse;
                break;
              }
              pos += 2;
              break;
            case 0x100000: // conditional action
              if (active && checkCondition(operand)) {
                int packed = script[pos++];
                int arg = packed & 0xffff;
                int action = packed >> 16;
                // If the action entered another menu, that menu's script has already run, so this
                // script stops to keep its later commands off the new page.
                int menuBefore = currentMenu;
                handleAction(-1, action, arg);
                if (menuBefore != currentMenu) {
                  running = false;
                }
                break;
              }
              pos++;
              break;
            case 0x110000: // return target
              if (active) {
                int target = script[pos++];
                // The operand is the slot; an out-of-range slot still consumes the word.
                if (operand < menuReturnTargets.length) {
                  menuReturnTargets[operand] = target;
                }
                break;
              }
              pos++;
              break;
            case 0x120000: // key binding with long press action
              if (active) {
                int packed = script[pos++];
                int arg = packed & 0xffff;
                // The second packed word gives the long press action and argument.
                int altPacked = script[pos++];
                int altArg = altPacked & 0xffff;
                bindKey(operand & 0x7fff, packed >> 16, arg, -1, (operand & 0x8000) != 0, altPacked >> 16, altArg);
                break;
              }
              pos += 2;
              break;
            case 0x130000: // release all images
              if (active) {
                releaseImages(true);
              }
              break;
            case 0x140000: // remember last added item
              // The operand is a slot, 0 to 7, of savedResults.
              if (active && operand >= 0 && operand < 8) {
                savedResults[operand] = lastResult;
              }
              break;
            case 0x150000: // replace a remembered item
              if (active) {
                int textId = script[pos++];
                int packed = script[pos++];
                int arg = packed & 0xffff;
                int action = packed >> 16;
                // Replaces the text, action and argument of the remembered item and re-wraps the
                // list at once; a stored -1 means the item was not added.
                if (savedResults[operand] != -1) {
                  int item = savedResults[operand];
                  menuItemTexts[item] = formatText(gameCanvas.texts[textId], textParams);
                  menuItemActions[item] = action;
                  menuItemArgs[item] = arg;
                  rebuildItems();
                }
                break;
              }
              pos += 2;
              break;
            case 0x160000: // skip next command if the condition holds
              // Example: 0x160000 sets state 2. At the loop end the next command is made inactive,
              // so its words are only skipped, and the state drops to 1; after that command,
              // execution turns on again.
              if (active && checkCondition(operand)) {
                branchState = 2;
              }
              break;
            case 0x180000: // paddings in percent of the line heights
              if (active) {
                topPadding = operand;
                int packed = script[pos++];
                middlePadding = packed >> 16;
                bottomPadding = packed & 0xffff;
                // Paddings are percentages of a line height: the top one of headerFont, the middle
                // one of messageFont and the bottom one of bodyFont. For example, 50 with a 13 px
                // font gives 6 px.
                topPadding = headerFont.getLineHeight() * topPadding / 100;
                middlePadding = messageFont.getLineHeight() * middlePadding / 100;
                bottomPadding = bodyFont.getLineHeight() * bottomPadding / 100;
                break;
              }
              pos++;
              break;
            case 0x190000:
              if (active) {
                stopMusic();
              }
              break;
            default:
              // Unknown opcodes go to GameCanvas.executeCommand, which receives the read position
              // and returns where reading continues.
              pos = GameCanvas.executeCommand(opcode, pos);
              break;
          }
          if (branchState != 0) {
            if (branchState == 2) {
              active = false;
              branchState = 1;
              continue;
            }
            active = true;
            branchState = 0;
          }
        }
      } catch (Throwable t) {
      }
    }
    reloading = false;
  }

  /**
   * Moves the content top and, once fonts exist, recomputes the layout and scroll arrows; an
   * unchanged value does nothing.
   */
  private static void setTopY(int value) {
    if (value != topY) {
      topY = value;
      if (bodyFont != null) {
        visibleLineCount = computeLayout();
        updateScrollFlags();
      }
    }
  }

  // Replaces [n] with params[n]
  private static String formatText(String text, String[] params) {
    // Example: "Score [0]" with params[0] = "42" gives "Score 42". Several digits form one index,
    // so [12] reads params[12].
    StringBuffer buffer = new StringBuffer("");
    for (int i = 0; i < text.length(); i++) {
      if (text.charAt(i) != '[') {
        buffer.append(text.charAt(i));
      } else if (i + 1 == text.length() || text.charAt(i + 1) == '[') {
        buffer.append(text.charAt(i++));
      } else {
        // Empty brackets leave the index at 0, so [] reads params[0].
        int index = 0;
        int start = i;
        i++;
        boolean valid = true;
        for (; text.charAt(i) != ']' && valid; i++) {
          int digit;
          if ((digit = text.charAt(i) - 48) >= 0 && digit <= 9) {
            index = index * 10 + digit;
          } else {
            // On a non-digit, the [ is emitted and scanning restarts just after it, so "[a]" stays
            // as it is.
            valid = false;
            i = start - 1;
            buffer.append(text.charAt(start));
          }
        }
        if (valid) {
          buffer.append(params[index]);
        }
      }
    }
    return buffer.toString();
  }

  /**
   * Stores the item at the next index after filling in its [n] parameters and returns that index;
   * the list holds 50 items.
   */
  private static int addMenuItem(String text, int action, int arg, String[] params) {
    menuItemTexts[pageCount] = formatText(text, params);
    menuItemActions[pageCount] = action;
    menuItemArgs[pageCount] = arg;
    return pageCount++;
  }

  /**
   * Wraps the formatted text into a text page at the body width and writes each line to
   * CalraRel.out.
   */
  private static void setText(String text, String[] params, boolean centered) {
    textLines = bodyFont.wrapText(formatText(text, params), screenWidth - 34);
    pageCentered = centered;
    for (int i = 0; i < textLines.length; i++) {
      CalraRel.out.println("menuPage_text[" + i + "]:" + textLines[i]);
    }
  }

  // Sets the label of the left soft key binding
  private static void setSoftKeyLabel(int key, int textId) {
    // Changes only the label of the first binding on key index 12; with no such binding, nothing
    // happens. Example: action 22 with arg 50 on an item whose arg is 3 shows text 53.
    int found = -1;
    for (int i = 0; i < bindingCount && found == -1; i++) {
      if (bindingKey[i] == 12) {
        found = i;
      }
    }
    if (found != -1) {
      bindingLabel[found] = textId;
    }
  }

  /**
   * Reuses the slot already bound to the key, or else takes a new one while fewer than 32 exist.
   * Binding key 12 or 13 turns on the soft key labels for the page.
   */
  private static void bindKey(int key, int action, int arg, int textId, boolean fireOnPress, int altAction, int altArg) {
    int slot = -1;
    for (int i = 0; i < bindingCount && slot == -1; i++) {
      if (bindingKey[i] == key) {
        slot = i;
      }
    }
    if (slot == -1 && bindingCount < 32) {
      slot = bindingCount;
      bindingCount++;
    }
    if (slot >= 0) {
      if (key == 13 || key == 12) {
        showSoftKeyLabels = true;
      }
      bindingKey[slot] = (short) key;
      bindingAction[slot] = (short) action;
      bindingArg[slot] = (short) arg;
      bindingLongAction[slot] = (short) altAction;
      bindingLongArg[slot] = (short) altArg;
      bindingLabel[slot] = textId;
      bindingFireOnPress[slot] = fireOnPress;
    }
  }

  /**
   * Drops all images, or only those not marked keep, then rescans the remaining ones for the
   * selection marker and the tallest top image. topOffset is reset to that height, with topY
   * shifted to match; for example, topY 60 with topOffset 60 and no top image left gives topY 0.
   */
  private static void releaseImages(boolean all) {
    int height = 0;
    int maxHeight = 0;
    selectionSprite = -1;
    bonusKeySprite = -1;
    for (int i = 0; i < 10; i++) {
      if (all || !spriteKeep[i]) {
        spriteKeep[i] = false;
        spriteImages[i] = null;
        spriteSource[i] = -1;
      }
      if (spriteImages[i] != null) {
        int layout;
        if (((layout = spriteLayout[i]) & 0x80000) != 0) {
          height = spriteImages[i].getHeight();
          if ((layout & 0x200000) != 0 && (layout & 0x80000) != 0) {
            height = screenHeight + height >> 1;
          }
        }
        if ((layout & 0x7fc00) == 2048) {
          selectionSprite = i;
        }
        if (height > maxHeight) {
          maxHeight = height;
        }
        if (height > topOffset) {
          setTopY(topY + height - topOffset);
          topOffset = height;
        }
      }
    }
    setTopY(topY - topOffset + maxHeight);
    topOffset = maxHeight;
  }

  /**
   * Appends a step. Any non-zero type turns on the loading bar, and a next-menu id other than -1
   * replaces the pending one.
   */
  private static void enqueue(String label, int type, int arg, int nextMenu) {
    queueLabels[queueCount] = label;
    queueTypes[queueCount] = type;
    queueArgs[queueCount++] = arg;
    if (nextMenu != -1) {
      pendingMenuId = nextMenu;
    }
    if (type != 0) {
      showLoadingBar = true;
    }
  }

  // Bit 0x8000 negates the result
  private static boolean checkCondition(int condition) {
    // Example: 0x8002 is condition 2 negated, true while the loading queue still has steps.
    // Conditions 5 to 8, 10 and 13 read GMG settings and count as false when reading fails;
    // unknown numbers go to GameCanvas.checkCondition.
    boolean result = false;
    int negate = condition & 0x8000;
    switch (condition ^= negate) {
      case 0:
        result = true;
        break;
      case 1:
        result = true;
        break;
      case 2:
        if (queueCount == 0) {
          result = true;
        }
        break;
      case 3:
        break;
      case 4:
        result = true;
        break;
      case 5:
        try {
          String modes;
          String location;
          // True when GMG-Modes passes the mode test and GMG-Location is Menu; cases 6, 7 and 10
          // test for Boot, Exit or either of them instead.
          if ((modes = getProperty("GMG-Modes", false)) != null && (modes.equals("") || modes.equals("Slideshow"))
              && (location = getProperty("GMG-Location", false)).equals("Menu")) {
            CalraRel.out.println("CONDITION_GET_MORE_GAMES: - strLocation:" + location);
            result = true;
          }
          break;
        } catch (Throwable t) {
          break;
        }
      case 6:
        try {
          String modes;
          String location;
          if ((modes = getProperty("GMG-Modes", false)) != null && (modes.equals("") || modes.equals("Slideshow"))
              && (location = getProperty("GMG-Location", false)).equals("Boot")) {
            CalraRel.out.println("CONDITION_GMG_BOOT: - strLocation:" + location);
            result = true;
          }
          break;
        } catch (Throwable t) {
          break;
        }
      case 7:
        try {
          String modes;
          String location;
          if ((modes = getProperty("GMG-Modes", false)) != null && (modes.equals("") || modes.equals("Slideshow"))
              && (location = getProperty("GMG-Location", false)).equals("Exit")) {
            CalraRel.out.println("CONDITION_GMG_EXIT: - strLocation:" + location);
            result = true;
          }
          break;
        } catch (Throwable t) {
          break;
        }
      case 8:
        try {
          String modes;
          if ((modes = getProperty("GMG-Modes", false)) != null && modes.equals("")
              && getProperty("", false).equals("")) {
            result = true;
          }
          break;
        } catch (Throwable t) {
          break;
        }
      case 9:
        if (progressSaved) {
          result = true;
        }
        break;
      case 10:
        try {
          String modes;
          String location;
          if ((modes = getProperty("GMG-Modes", false)) != null && (modes.equals("") || modes.equals("Slideshow"))
              && ((location = getProperty("GMG-Location", false)).equals("Boot") || location.equals("Exit"))) {
            CalraRel.out.println("CONDITION_GMG_BOOT_OR_EXIT: - strLocation:" + location);
            result = true;
          }
          break;
        } catch (Throwable t) {
          break;
        }
      case 13:
        try {
          String location;
          String state;
          // True when GMG-Location is not Exit and GMG-AppState is Close.
          if (!(location = getProperty("GMG-Location", false)).equals("Exit") && (state = getProperty("GMG-AppState", false)) != null
              && state.equals("Close")) {
            result = true;
          }
          break;
        } catch (Throwable t) {
          break;
        }
      default:
        result = GameCanvas.checkCondition(condition);
        break;
    }
    if (negate != 0) {
      result = !result;
    }
    return result;
  }

  // Wraps all items and records the first line of each
  private static void rebuildItems() {
    // Wraps a growing prefix of the list: pageOffsets[i] is the wrapped line count of items 0 to i
    // - 1 joined by newlines, and pageOffsets[pageCount] marks the end of the last item. Each item
    // starts on a new line, so its lines run from its own offset to the next one.
    StringBuffer buffer = new StringBuffer();
    if (pageCount > 0) {
      for (int i = 0; i <= pageCount; i++) {
        String[] lines = bodyFont.wrapText(buffer.toString(), screenWidth - 34);
        if (!buffer.toString().equals("")) {
          pageOffsets[i] = lines.length;
        } else {
          pageOffsets[i] = 0;
        }
        if (i < pageCount) {
          buffer.append(menuItemTexts[i] + "\n");
        }
      }
      endVisibleLine = (pageVisibleLines = bodyFont.wrapText(buffer.toString(), screenWidth - 34)).length;
    }
  }

  // ACTIONS

  public static void handleAction(int key, int action, int arg) {
    // Dispatches an action code from a binding, timer, item or script; key is -1 when the action
    // does not come from a key. Any exception is swallowed, and codes not listed here go to
    // handleActionExtra.
    try {
      switch (action) {
        case 0:
        case 18:
          return;
        case 1:
          selectPrevious();
          return;
        case 2:
          selectNext();
          return;
        case 3:
          // Runs the selected item's own action with its argument.
          handleAction(key, menuItemActions[pageIndex], menuItemArgs[pageIndex]);
          return;
        case 4:
          gotoMenu(arg);
          return;
        case 5:
          // Pages down only if a further page exists. Example: with 14 lines and 6 visible, the
          // first line moves 0, 6, 12 and then stays at 12. Paging up clamps at 0.
          if (firstVisibleLine + visibleLineCount < endVisibleLine) {
            firstVisibleLine += visibleLineCount;
          }
          updateScrollFlags();
          return;
        case 6:
          if ((firstVisibleLine -= visibleLineCount) < 0) {
            firstVisibleLine = 0;
          }
          updateScrollFlags();
          return;
        case 7:
          // A return slot outside 0 to 7 does nothing.
          if (arg >= 0 && arg < menuReturnTargets.length) {
            gotoMenu(menuReturnTargets[arg]);
            return;
          }
          break;
        case 8:
          gameCanvas.startGame(currentMenu);
          return;
        case 9:
          gameCanvas.exit();
          return;
        case 21:
          gameCanvas.resume();
          return;
        case 22:
          selectPrevious();
          // Moves the selection and shows text arg plus the item's own argument on the left soft
          // key.
          setSoftKeyLabel(12, arg + menuItemArgs[pageIndex]);
          return;
        case 23:
          selectNext();
          setSoftKeyLabel(12, arg + menuItemArgs[pageIndex]);
          return;
        case 26:
        case 28: {
          // Previous slide; 28 has one slide less and no text page
          boolean staticMode = action == 28;
          // Slots 0 to 3 hold the slides, or 0 to 2 for action 28; every one is hidden, and only
          // slideIndex gets the visible bit. Going back from slide 0 wraps to the last slide,
          // which in non-static mode also shows a centred text page from getProperty. Other slides
          // clear the text page.
          int lastSlide = 3;
          boolean onLastSlide = false;
          if (staticMode) {
            lastSlide--;
          }
          if (--slideIndex < 0) {
            slideIndex = lastSlide;
            onLastSlide = true;
          }
          for (int i = 0; i <= lastSlide; i++) {
            spriteLayout[i] &= ~0x800000;
            if (i == slideIndex) {
              spriteLayout[i] |= 0x800000;
            }
          }
          if (onLastSlide && !staticMode) {
            String text;
            if ((text = getProperty("", false)) != null) {
              setText(text, null, true);
              pageVisibleLines = textLines;
              firstVisibleLine = 0;
              endVisibleLine = textLines.length;
            }
            break;
          }
          textLines = null;
          return;
        }
        case 27:
        case 29: {
          // Next slide; 29 has one slide less and no text page
          boolean staticMode = action == 29;
          int lastSlide = 3;
          boolean onLastSlide = false;
          if (staticMode) {
            lastSlide--;
          }
          // Going forward wraps from the last slide to 0; arriving on the last slide in non-static
          // mode shows the text page.
          if (++slideIndex > lastSlide) {
            slideIndex = 0;
          } else if (slideIndex == lastSlide) {
            onLastSlide = true;
          }
          for (int i = 0; i <= lastSlide; i++) {
            spriteLayout[i] &= ~0x800000;
            if (i == slideIndex) {
              spriteLayout[i] |= 0x800000;
            }
          }
          if (onLastSlide && !staticMode) {
            String text;
            if ((text = getProperty("", false)) != null) {
              setText(text, null, true);
              pageVisibleLines = textLines;
              firstVisibleLine = 0;
              endVisibleLine = textLines.length;
            }
            break;
          }
          textLines = null;
          return;
        }
        case 30: {
          String link;
          switch (slideIndex) {
            case 0:
              link = getProperty("", false);
              break;
            case 1:
              link = getProperty("", false);
              break;
            case 2:
              link = getProperty("", false);
              break;
            default:
              link = null;
              break;
          }
          // Opens the link chosen for the current slide; slides past 2 have none.
          if (link != null) {
            openLink(link, false);
          }
          return;
        }
        case 31:
          // Chooses which GMG text the text-57 message command reads the next time the script
          // runs.
          promptChoice = arg;
          break;
        default:
          handleActionExtra(key, action, arg);
          return;
      }
      return;
    } catch (Throwable t) {
      return;
    }
  }

  /**
   * Handles the settings, music, GMG and back actions; codes not handled here go to
   * gameCanvas.handleMenuAction.
   */
  private static void handleActionExtra(int key, int action, int arg) {
    switch (action) {
      case 10:
        // Settings are stored (action 12) before the progress record is saved. An out-of-range
        // index changes nothing but still returns to backMenu.
        if (arg >= 0 && arg < GameCanvas.languages.length) {
          GameCanvas.language = GameCanvas.languages[arg];
          handleActionExtra(-1, 12, 0);
          saveProgress();
        }
        gotoMenu(backMenu);
        return;
      case 11: {
        int index;
        // Cycles to the next language, wrapping to the first; for example, with 3 languages, index
        // 2 moves to 0. An unknown current language also becomes index 0.
        for (index = 0; index < GameCanvas.languages.length && GameCanvas.language != GameCanvas.languages[index]; index++) {}
        index++;
        if (index >= GameCanvas.languages.length) {
          index = 0;
        }
        GameCanvas.language = GameCanvas.languages[index];
        handleActionExtra(-1, 12, 0);
        saveProgress();
        // Re-enters the current menu so its texts are built again.
        gotoMenu(currentMenu);
        return;
      }
      case 12:
        try {
          gameCanvas.storeSettings(GameCanvas.keyMap, GameCanvas.getVersion());
          return;
        } catch (Exception e) {
          return;
        }
      case 13:
      case 14:
        // 13 turns music on and 14 turns it off; both save and return to backMenu.
        GameCanvas.musicEnabled = action == 13;
        saveProgress();
        gotoMenu(backMenu);
        return;
      case 15:
        // Re-dispatches to 13 when music is on and to 14 when it is off.
        if (GameCanvas.musicEnabled) {
          handleActionExtra(-1, 13, 0);
          return;
        }
        handleActionExtra(-1, 14, 0);
        return;
      case 16:
        messageVisible = !messageVisible;
        return;
      case 17:
        // Argument 0 plays the current track, and any other value turns music off; then return
        // slot 0 is entered.
        if (arg == 0) {
          playMusic(currentTrack);
        } else {
          GameCanvas.musicEnabled = false;
        }
        gotoMenu(menuReturnTargets[0]);
        return;
      case 19: {
        // Cycle the volume level 0..5
        int level = getVolumeLevel();
        // Cycles levels 1 to 5 and then off; for example, level 5 becomes 6, wraps to 0, and music
        // is disabled. On menu 18, a new level is stored without starting playback, though turning
        // it off still stops the music.
        if (++level > 5 || level < 0) {
          level = 0;
        }
        boolean applyNow = true;
        if (currentMenu == 18) {
          applyNow = false;
        }
        if (level > 0 && level <= 5) {
          GameCanvas.musicEnabled = true;
          GameCanvas.volume = level;
        } else {
          GameCanvas.musicEnabled = false;
          GameCanvas.volume = 0;
        }
        if (applyNow && GameCanvas.musicEnabled) {
          // playMusic sets the volume control to 20 times the level, from 20 to 100.
          playMusic(0);
        } else if (applyNow || !GameCanvas.musicEnabled) {
          stopMusic();
        }
        saveProgress();
        return;
      }
      case 20:
        GameCanvas.soundEnabled = !GameCanvas.soundEnabled;
        return;
      case 24:
        try {
          // Depending on GMG-Modes and a style setting, opens a link directly or enters menu 28,
          // 29 or 30; an exception enters return slot 1 instead.
          String modes = getProperty("GMG-Modes", false);
          String style = getProperty("", false);
          if (modes != null && modes.equals("")) {
            if (style.equals("")) {
              String link;
              if ((link = getProperty("", false)) != null) {
                openLink(link, true);
              }
              break;
            }
            if (style.equals("Static")) {
              gotoMenu(28);
              break;
            }
          } else if (modes != null && modes.equals("Slideshow")) {
            if (style.equals("")) {
              gotoMenu(29);
              break;
            }
            if (style.equals("Static")) {
              gotoMenu(30);
            }
          }
          return;
        } catch (Throwable t) {
          gotoMenu(menuReturnTargets[1]);
          return;
        }
      case 25:
        stopMusic();
        return;
      case 32:
        gotoMenu(backMenu);
        return;
      case 33:
        showLeftArrow = true;
        showRightArrow = true;
        break;
      default:
        gameCanvas.handleMenuAction(action, arg);
        return;
    }
  }

  /**
   * Moving above the first item wraps to the last and scrolls so the list end fills the view. The
   * offset terms cancel, so firstVisibleLine = endVisibleLine - visibleLineCount, at least 0; for
   * example, 14 lines with 6 visible gives 8. Otherwise the view scrolls up only when the item's
   * first line is above it.
   */
  private static void selectPrevious() {
    if (--pageIndex < 0) {
      pageIndex = pageCount - 1;
      if ((firstVisibleLine = pageOffsets[pageIndex] + (endVisibleLine - pageOffsets[pageIndex]) - visibleLineCount) < 0) {
        firstVisibleLine = 0;
      }
    } else if (pageOffsets[pageIndex] < firstVisibleLine) {
      firstVisibleLine = pageOffsets[pageIndex];
    }
    updateScrollFlags();
  }

  /**
   * Moving past the last item wraps to the top. Otherwise, once the new item's first line is at or
   * beyond visibleLineCount, the view moves down by that item's line count; for example, with
   * one-line items and 6 visible lines it scrolls by 1 when item 6 is reached.
   */
  private static void selectNext() {
    if (++pageIndex >= pageCount) {
      pageIndex = 0;
      firstVisibleLine = 0;
    } else if (pageOffsets[pageIndex] >= visibleLineCount) {
      firstVisibleLine += pageOffsets[pageIndex + 1] - pageOffsets[pageIndex];
    }
    updateScrollFlags();
  }

  /**
   * The up arrow shows while lines are hidden above, and the down arrow while the view ends before
   * endVisibleLine.
   */
  private static void updateScrollFlags() {
    canScrollUp = firstVisibleLine > 0;
    canScrollDown = firstVisibleLine + visibleLineCount < endVisibleLine;
  }

  // TEXT BOXES

  public static int loadBoxImages(String framePath, String arrowPath, String portraitPath) {
    // Returns 0 when the frame and arrow images load, with the portrait optional. Returns 1 when a
    // path is null, an image is missing or an exception occurs; images loaded before a failure
    // stay set.
    try {
      if (framePath == null) {
        return 1;
      }
      if ((boxFrameImage = CalraRel.createImage(framePath, "")) == null) {
        return 1;
      }
      if (arrowPath == null) {
        return 1;
      }
      if ((boxArrowImage = CalraRel.createImage(arrowPath, "")) == null) {
        return 1;
      }
      if (portraitPath == null || (boxPortraitImage = CalraRel.createImage(portraitPath, "")) != null) {
        return 0;
      }
      return 1;
    } catch (Exception e) {
      return 1;
    }
  }

  /**
   * Drops the three box images and returns 0; box positions and texts stay.
   */
  public static int releaseBoxImages() {
    if (boxFrameImage != null) {
      boxFrameImage = null;
    }
    if (boxArrowImage != null) {
      boxArrowImage = null;
    }
    if (boxPortraitImage != null) {
      boxPortraitImage = null;
    }
    return 0;
  }

  /**
   * Sets both boxes hidden with fixed geometry: 10 tiles wide, 3 lines and a tail overlap of 2.
   * The frame image is 11 tiles wide, so the wrap width is 9 tiles minus 2 px; for example, a 176
   * px image gives 16 px tiles and a 142 px wrap. Returns 1 without a frame image, else 0.
   */
  private static int initTextBoxes(int columns, int lines, int overlap, int arrowOffset, int cursorLeft,
      int cursorRight, int topMargin, int bottomMargin) {
    if (boxFrameImage == null) {
      return 1;
    }
    if (boxX == null) {
      boxX = new int[2];
    }
    if (boxY == null) {
      boxY = new int[2];
    }
    if (boxDX == null) {
      boxDX = new int[2];
    }
    if (boxDY == null) {
      boxDY = new int[2];
    }
    if (boxHomeX == null) {
      boxHomeX = new int[2];
    }
    if (boxHomeY == null) {
      boxHomeY = new int[2];
    }
    if (boxScroll == null) {
      boxScroll = new int[2];
    }
    if (boxState == null) {
      boxState = new int[2];
    }
    for (int i = 0; i < 2; i++) {
      boxState[i] = 0;
    }
    if (boxPortrait == null) {
      boxPortrait = new int[2];
    }
    boxPortrait[0] = -1;
    boxPortrait[1] = -1;
    if (boxCursorColumn == null) {
      boxCursorColumn = new int[2];
    }
    boxCursorColumn[0] = 3;
    boxCursorColumn[1] = 3;
    boxColumns = 10;
    boxWrapWidth = boxFrameImage.getWidth() / 11 * 9 - 2;
    boxVisibleLines = 3;
    boxTailOverlap = 2;
    boxArrowOffset = 0;
    boxScroll[0] = 0;
    boxScroll[1] = 0;
    // Rows of frame tiles that cover the text, plus one; for example, 3 lines of 13 px and 16 px
    // tiles give 39 / 16 + 1 = 3. Box 0 rests 48 px from the top, box 1 ends 50 px above the
    // bottom, and both are centred on 10 tiles.
    int rows = boxVisibleLines * GameCanvas.smallFont.getLineHeight() / boxFrameImage.getHeight() + 1;
    boxHomeX[0] = (screenWidth >> 1) - (boxFrameImage.getWidth() / 11 * 10 >> 1);
    boxHomeX[1] = boxHomeX[0];
    boxHomeY[0] = 48;
    boxHomeY[1] = screenHeight - 50 - rows * boxFrameImage.getHeight();
    return 0;
  }

  /**
   * Starts a slide-in from (startX, startY) to (x, y) with new text, allowed only while the box is
   * hidden or sliding out. Returns 1 only when the boxes are not set up or the index is out of
   * range; a refused state still returns 0.
   */
  private static int showTextBox(int box, int textId, int startX, int startY, int x, int y) {
    if (boxState != null && box < boxState.length) {
      if ((boxState[box] & 0xff) != 0 && (boxState[box] & 0xff) != 2) {
        CalraRel.out.println("showTextBox - did nothing because flag " + (boxState[box] & 0xff) + " is wrong");
      } else {
        boxX[box] = x;
        boxY[box] = y;
        boxDX[box] = startX - x;
        boxDY[box] = startY - y;
        if (box == 0) {
          box0Lines = GameCanvas.smallFont.wrapText(gameCanvas.texts[textId], boxWrapWidth);
        } else {
          box1Lines = GameCanvas.smallFont.wrapText(gameCanvas.texts[textId], boxWrapWidth);
        }
        boxState[box] = 1;
      }
      return 0;
    }
    return 1;
  }

  /**
   * Starts a slide-out from a shown box to (x, y); the offset is set so the drawn position starts
   * where the box was. Returns 0 when started, 1 otherwise.
   */
  private static int dismissTextBox(int box, int x, int y) {
    int result = 1;
    if (boxState != null && box < boxState.length) {
      if ((boxState[box] & 0xff) != 16 && (boxState[box] & 0xff) != 8) {
        CalraRel.out.println("dismissTextBox(" + box + "," + x + "," + y + ") - wrong state, it should be:" + 16 + ""
            + 8 + " but is really is:" + (boxState[box] & 0xff));
      } else {
        int oldX = boxX[box];
        int oldY = boxY[box];
        boxX[box] = x;
        boxY[box] = y;
        boxDX[box] = -(x - oldX);
        boxDY[box] = -(y - oldY);
        boxState[box] = 2;
        result = 0;
      }
      return result;
    }
    return 1;
  }

  /**
   * Replaces the text of a shown box, resets its scroll and marks it changed (4), so the next
   * updateTextBox re-checks whether the hint should show.
   */
  private static int modifyTextBox(int box, int textId) {
    if (boxState != null && box < boxState.length) {
      if ((boxState[box] & 0xff) == 16) {
        if (box == 0) {
          box0Lines = GameCanvas.smallFont.wrapText(gameCanvas.texts[textId], boxWrapWidth);
          boxScroll[box] = 0;
        } else {
          box1Lines = GameCanvas.smallFont.wrapText(gameCanvas.texts[textId], boxWrapWidth);
          boxScroll[box] = 0;
        }
        boxState[box] = 4;
      } else {
        CalraRel.out.println("modifyTextBox(" + box + "," + textId + ") - wrong state, it should be:" + 1
            + " but is really is:" + (boxState[box] & 0xff));
      }
      return 0;
    }
    return 1;
  }

  // Returns 1 at the top, 2 at the bottom, else 0
  private static int scrollTextBox(int box, int direction) {
    // Direction 1 scrolls up and 2 scrolls down, one line per call, only while the box is shown.
    // Example: 5 lines with 3 visible allow scroll values 0 to 2, and reaching 2 returns 2. With
    // no more lines than fit, scrolling down resets to 0 and returns 2 at once.
    int result = 0;
    String[] lines;
    if (box == 0) {
      lines = box0Lines;
    } else {
      lines = box1Lines;
    }
    if ((boxState[box] & 0xff) == 16) {
      if (direction == 1) {
        boxScroll[box]--;
        if (boxScroll[box] <= 0) {
          if (boxScroll[box] < 0) {
            boxScroll[box] = 0;
          }
          result = 1;
        }
      } else if (direction == 2) {
        boxScroll[box]++;
        if (boxScroll[box] >= lines.length - boxVisibleLines) {
          if (lines.length != boxVisibleLines && lines.length >= boxVisibleLines) {
            boxScroll[box] = lines.length - boxVisibleLines;
          } else {
            boxScroll[box] = 0;
          }
          result = 2;
        }
      }
    }
    return result;
  }

  /**
   * Advances one animation step: a sliding box moves its X offset 16 px toward 0 (for example,
   * -320 takes 20 calls) and becomes shown (16) or hidden (0) on arrival; a changed box (4)
   * becomes shown. On becoming shown, a text that fits sets the hint and cutscene mode 4, so only
   * the next-step input is then accepted. Only X animates. Returns 1 when the boxes are not set
   * up.
   */
  private static int updateTextBox(int box) {
    if (boxState != null && box < boxState.length) {
      if ((boxState[box] & 0xff) == 1) {
        int offset = boxDX[box];
        int step = 16;
        boolean fromRight = false;
        if (offset >= 0) {
          step = -16;
          fromRight = true;
        }
        int next = offset + step;
        if (!fromRight && next >= 0 || fromRight && next <= 0) {
          next = 0;
          boxState[box] = 16;
          String[] lines;
          if (box == 0) {
            lines = box0Lines;
          } else {
            lines = box1Lines;
          }
          if (lines.length <= boxVisibleLines) {
            showHint = true;
            hintIndex = 45;
            cutsceneMode = 4;
          }
        }
        boxDX[box] = next;
      } else if ((boxState[box] & 0xff) == 2) {
        int offset = boxDX[box];
        int step = 16;
        boolean fromRight = false;
        if (offset >= 0) {
          step = -16;
          fromRight = true;
        }
        int next = offset + step;
        if (!fromRight && next >= 0 || fromRight && next <= 0) {
          next = 0;
          boxState[box] = 0;
        }
        boxDX[box] = next;
      } else if ((boxState[box] & 0xff) == 4) {
        String[] lines;
        if (box == 0) {
          lines = box0Lines;
        } else {
          lines = box1Lines;
        }
        if (lines.length <= boxVisibleLines) {
          showHint = true;
          hintIndex = 45;
          cutsceneMode = 4;
        }
        boxState[box] = 16;
      }
      return 0;
    }
    return 1;
  }

  // Frame image holds 11 tiles side by side
  public static void paintTextBox(Graphics g, int box) {
    // Frame tiles by index: 0 to 3 are the top-left, bottom-left, top-right and bottom-right
    // corners, 4 the top edge, 5 the left, 6 the bottom, 7 the right, 8 the fill, and 9 and 10 the
    // tails. Each tile is drawn by clipping to one tile cell and shifting the whole strip left by
    // the tile's offset.
    if (boxX != null && box <= boxX.length) {
      if (box == 0 && box0Lines == null) {
        return;
      }
      if (box == 1 && box1Lines == null) {
        return;
      }
      int x = boxX[box] + boxDX[box];
      int y = boxY[box] + boxDY[box];
      int rows = boxVisibleLines * GameCanvas.smallFont.getLineHeight() / boxFrameImage.getHeight() + 1;
      int tail = 0;
      int rowStartX = x;
      int tileY;
      // The frame top sits half the spare frame height above the text; for example, 3 rows of 16
      // px around 39 px of text start 4 px higher.
      int frameTop = tileY = y - (rows * boxFrameImage.getHeight() - boxVisibleLines * GameCanvas.smallFont.getLineHeight() >> 1);
      int tileWidth = boxFrameImage.getWidth() / 11;
      int height = boxFrameImage.getHeight();
      String[] lines;
      if (box == 0) {
        lines = box0Lines;
      } else {
        lines = box1Lines;
      }
      for (int row = 0; row < rows; row++) {
        for (int col = 0; col < boxColumns; col++) {
          int frameX;
          if (col == 0 && row == 0) {
            frameX = 0;
          } else if (col == 0 && row == rows - 1) {
            frameX = tileWidth;
          } else if (col == boxColumns - 1 && row == 0) {
            frameX = tileWidth << 1;
          } else if (col == boxColumns - 1 && row == rows - 1) {
            frameX = tileWidth * 3;
          } else if (row == 0) {
            frameX = tileWidth << 2;
            // Box 0 draws a fill tile at the cursor column of its top row and tile 9 above it; box
            // 1 draws tile 10 below its bottom row.
            if (box == 0 && col == boxCursorColumn[box]) {
              frameX = tileWidth << 3;
              tail = 0x10009;
            }
          } else if (row == rows - 1) {
            frameX = tileWidth * 6;
            if (box == 1 && col == boxCursorColumn[box]) {
              frameX = tileWidth << 3;
              tail = 10;
            }
          } else if (col == 0) {
            frameX = tileWidth * 5;
          } else if (col == boxColumns - 1) {
            frameX = tileWidth * 7;
          } else {
            frameX = tileWidth << 3;
          }
          g.setClip(x, tileY, tileWidth, height);
          g.drawImage(boxFrameImage, x - frameX, tileY, Graphics.TOP | Graphics.LEFT);
          // Speech tail: low byte is the tile, bit 16 puts it above the box
          if (tail != 0) {
            int tailY = boxFrameImage.getHeight() - boxTailOverlap;
            if ((tail & 0x10000) != 0) {
              tailY = -tailY;
            }
            g.setClip(x, tileY + tailY, tileWidth, height);
            g.drawImage(boxFrameImage, x - tileWidth * (tail & 0xff), tileY + tailY, Graphics.TOP | Graphics.LEFT);
          }
          x += tileWidth;
          tail = 0;
        }
        x = rowStartX;
        tileY += boxFrameImage.getHeight();
      }
      int textX = boxX[box] + boxDX[box] + (boxFrameImage.getWidth() / 11 >> 1);
      int textY = boxY[box] + boxDY[box];
      for (int line = boxScroll[box]; line < boxScroll[box] + boxVisibleLines && line < lines.length; line++) {
        GameCanvas.smallFont.draw(g, lines[line], textX, textY, false);
        textY += GameCanvas.smallFont.getLineHeight();
      }
      if (boxState != null && (boxState[box] & 0xff) == 16) {
        // The arrow image holds two halves. The up half is drawn above the frame while lines are
        // scrolled off the top, and the down half below it while lines remain further down.
        int arrowX = textX + (boxFrameImage.getWidth() / 11 * boxColumns - boxArrowImage.getWidth());
        int arrowWidth = boxArrowImage.getWidth() / 2;
        int arrowHeight = boxArrowImage.getHeight();
        if (lines.length > boxVisibleLines && boxScroll[box] > 0) {
          int arrowY = frameTop - boxArrowImage.getHeight() - boxArrowOffset;
          g.setClip(arrowX, arrowY, arrowWidth, arrowHeight);
          g.drawImage(boxArrowImage, arrowX, arrowY, Graphics.TOP | Graphics.LEFT);
        }
        if (lines.length > boxVisibleLines && boxScroll[box] < lines.length - boxVisibleLines) {
          int arrowY = frameTop + rows * boxFrameImage.getHeight() + boxArrowOffset;
          g.setClip(arrowX, arrowY, arrowWidth, arrowHeight);
          g.drawImage(boxArrowImage, arrowX - arrowWidth, arrowY, Graphics.TOP | Graphics.LEFT);
        }
      }
      if (showHint && hintIndex >= 0) {
        int hintY = screenHeight - hintFont.getLineHeight();
        hintFont.draw(g, gameCanvas.texts[hintIndex], 6, hintY, false);
      }
      if (boxPortraitImage != null) {
        // Portrait frames are squares laid side by side, so frame n starts at n times the height.
        // Box 0's portrait sits above its box, and box 1's below.
        int width = boxPortraitImage.getHeight(); // square frames side by side
        int portraitHeight = boxPortraitImage.getHeight();
        int frameX = boxPortrait[box] * width;
        int portraitX = boxX[box] + boxDX[box] - (boxFrameImage.getWidth() / 11 >> 1);
        int boxTop = boxY[box] + boxDY[box] - (boxFrameImage.getHeight() >> 1);
        int portraitY;
        if (box == 0) {
          portraitY = boxTop - boxPortraitImage.getHeight();
        } else {
          portraitY = boxTop + boxFrameImage.getHeight() * rows;
        }
        g.setClip(0, 0, screenWidth, screenHeight);
        g.drawRegion(boxPortraitImage, frameX, 0, width, portraitHeight, 0, portraitX, portraitY, Graphics.TOP | Graphics.LEFT);
      }
    }
  }

  // CUTSCENES

  // Script commands: \tN\ step count, \iN\ box of a step, \cN\ portrait of a step, \e end
  public static int initCutscene(int textId) {
    // Parses the step script and sets state 1, so the next updateCutscene opens the first box. A
    // closing backslash also opens the next command: for example, \t2\i0\c1\i1\c3\e gives two
    // steps, box 0 with portrait 1 and then box 1 with portrait 3, showing texts textId + 1 and
    // textId + 2. The t command must come first, because it creates the arrays.
    activeBox = 0;
    cutsceneMode = 0;
    cutsceneTexts = textId + 1;
    cutsceneStep = 0;
    cutsceneBoxes = null;
    cutscenePortraits = null;
    String script = gameCanvas.texts[textId];
    int portraitCount = 0;
    int boxCount = 0;
    int pos = 0;
    while (pos < script.length()) {
      if (script.charAt(pos) == '\\') {
        pos++;
        char command;
        if ((command = script.charAt(pos)) != 'e') {
          pos++;
          int end = script.indexOf('\\', pos);
          int value = Integer.parseInt(script.substring(pos, end), 10);
          if (command == 't') {
            cutsceneBoxes = new int[value];
            cutscenePortraits = new int[value];
          } else if (command == 'i') {
            cutsceneBoxes[boxCount++] = value;
          } else if (command == 'c') {
            cutscenePortraits[portraitCount++] = value;
          } else {
            CalraRel.out.println("initCutscene(" + textId + ") - ERROR: - found illegal character '" + command + "'");
          }
          pos = end;
          continue;
        }
        pos++;
        continue;
      }
      // Characters outside commands are reported and skipped.
      CalraRel.out.println("initCutscene(" + textId
          + ") - WARNING - couldn't find \\ character, script is most likely wrong at index:" + pos + ""
          + script.length());
      pos++;
    }
    cutsceneState = 1;
    return 0;
  }

  /**
   * Stores a requested input for updateCutscene. The next step (5) is accepted only after the text
   * end was reached (mode 3 or 4), and scrolling inputs are refused while the whole text is
   * visible (mode 4). Returns 1 when refused.
   */
  public static int setCutsceneInput(int mode) {
    int result = 0;
    boolean accept = false;
    if (mode == 5 && (cutsceneMode == 3 || cutsceneMode == 4)) {
      accept = true;
    } else if (mode != 5 && cutsceneMode != 4) {
      accept = true;
    }
    if (accept) {
      cutsceneMode = mode;
    } else {
      result = 1;
    }
    return result;
  }

  /**
   * Advances the dialogue by one frame and returns 0, or 1 when idle or past the last step. State
   * 1 opens the first box, and state 2 applies the pending input to the active box and animates
   * it. State 3 waits until both boxes have slid out, and state 4 ends through
   * GameCanvas.endCutscene.
   */
  public static int updateCutscene() {
    if (cutsceneState == 0) {
      return 1;
    }
    if (cutsceneState == 2) {
      int state;
      if ((state = boxState[activeBox] & 0xff) == 16) {
        if (cutsceneMode == 2) {
          // Scrolling down to the end shows the hint and waits in mode 3 for the next step.
          if (scrollTextBox(activeBox, 2) == 2) {
            showHint = true;
            hintIndex = 45;
            cutsceneMode = 3;
          } else {
            cutsceneMode = 0;
          }
        } else if (cutsceneMode == 1) {
          scrollTextBox(activeBox, 1);
          cutsceneMode = 0;
          showHint = false;
          hintIndex = -1;
        } else if (cutsceneMode == 5) {
          if (++cutsceneStep > cutsceneBoxes.length) {
            CalraRel.out.println("updateCutscene() - ERROR: cutscene index is out of bounds " + cutsceneStep + ">="
                + cutsceneBoxes.length);
            return 1;
          }
          // After the last step, both boxes slide out to their own sides: box 0 to the left and
          // box 1 to the right.
          if (cutsceneStep == cutsceneBoxes.length) {
            dismissTextBox(0, boxHomeX[0] - screenWidth, boxHomeY[0]);
            dismissTextBox(1, boxHomeX[1] + screenWidth, boxHomeY[1]);
            cutsceneState = 3;
          } else {
            int nextBox = cutsceneBoxes[cutsceneStep];
            int portrait = cutscenePortraits[cutsceneStep];
            // There are four cases for the next step. The same box and portrait changes the text
            // in place. The same box with a new portrait slides out, and the state 2 branch below
            // brings it back. The other box with its current portrait just gets the text. The
            // other box with a new portrait slides out, or is shown directly if it was not on
            // screen.
            if (nextBox == activeBox && portrait == boxPortrait[activeBox]) {
              CalraRel.out.println("updateCutscene() - 1 - modifying textbox " + nextBox);
              boxPortrait[nextBox] = portrait;
              modifyTextBox(nextBox, cutsceneTexts + cutsceneStep);
            } else if (nextBox == activeBox && portrait != boxPortrait[activeBox]) {
              int exitX;
              int exitY;
              if (activeBox == 0) {
                exitX = boxHomeX[activeBox] - screenWidth;
                exitY = boxHomeY[activeBox];
              } else {
                exitX = boxHomeX[activeBox] + screenWidth;
                exitY = boxHomeY[activeBox];
              }
              dismissTextBox(activeBox, exitX, exitY);
            } else if (nextBox != activeBox && portrait == boxPortrait[nextBox]) {
              modifyTextBox(nextBox, cutsceneTexts + cutsceneStep);
              activeBox = nextBox;
            } else if (nextBox != activeBox && portrait != boxPortrait[nextBox]) {
              int exitX;
              int exitY;
              if (nextBox == 0) {
                exitX = boxHomeX[nextBox] - screenWidth;
                exitY = boxHomeY[nextBox];
              } else {
                exitX = boxHomeX[nextBox] + screenWidth;
                exitY = boxHomeY[nextBox];
              }
              int dismissed = dismissTextBox(nextBox, exitX, exitY);
              activeBox = nextBox;
              boxPortrait[nextBox] = portrait;
              // The box was not shown, so bring it in directly
              if (dismissed == 1) {
                int startX;
                int startY;
                int homeX;
                int homeY;
                if (activeBox == 0) {
                  startX = boxHomeX[activeBox] - screenWidth;
                  startY = boxHomeY[activeBox];
                  homeX = boxHomeX[activeBox];
                  homeY = boxHomeY[activeBox];
                } else {
                  startX = boxHomeX[activeBox] + screenWidth;
                  startY = boxHomeY[activeBox];
                  homeX = boxHomeX[activeBox];
                  homeY = boxHomeY[activeBox];
                }
                showTextBox(activeBox, cutsceneTexts + cutsceneStep, startX, startY, homeX, homeY);
                boxScroll[activeBox] = 0;
                boxPortrait[nextBox] = portrait;
              }
            }
          }
          cutsceneMode = 0;
          showHint = false;
          hintIndex = -1;
        }
        // This also turns a changed box (4) back to shown in the same frame.
        updateTextBox(activeBox);
      } else if (state == 1) {
        updateTextBox(activeBox);
      } else if (state == 2) {
        updateTextBox(activeBox);
        if ((boxState[activeBox] & 0xff) == 0) {
          int nextBox = cutsceneBoxes[cutsceneStep];
          activeBox = nextBox;
          boxPortrait[activeBox] = cutscenePortraits[cutsceneStep];
          int startX;
          int startY;
          int homeX;
          int homeY;
          if (nextBox == 0) {
            startX = boxHomeX[activeBox] - screenWidth;
            startY = boxHomeY[activeBox];
            homeX = boxHomeX[activeBox];
            homeY = boxHomeY[activeBox];
          } else {
            startX = boxHomeX[activeBox] + screenWidth;
            startY = boxHomeY[activeBox];
            homeX = boxHomeX[activeBox];
            homeY = boxHomeY[activeBox];
          }
          showTextBox(activeBox, cutsceneTexts + cutsceneStep, startX, startY, homeX, homeY);
          boxScroll[activeBox] = 0;
        }
      }
    } else if (cutsceneState == 3) {
      updateTextBox(0);
      updateTextBox(1);
      if ((boxState[0] & 0xff) == 0 && (boxState[1] & 0xff) == 0) {
        cutsceneState = 4;
      }
    } else if (cutsceneState == 4) {
      cutsceneState = 0;
      GameCanvas.endCutscene();
    } else if (cutsceneState == 1) {
      // The first box slides in from 320 px left of its home, whichever box it is.
      initTextBoxes(10, 3, 2, 0, 3, 3, 48, 50);
      activeBox = cutsceneBoxes[cutsceneStep];
      boxPortrait[activeBox] = cutscenePortraits[cutsceneStep];
      int homeX = boxHomeX[activeBox];
      int homeY = boxHomeY[activeBox];
      showTextBox(activeBox, cutsceneTexts, homeX - 320, homeY, homeX, homeY);
      cutsceneState = 2;
    }
    return 0;
  }

  // AUDIO

  private static int getVolumeLevel() {
    // Level 1 to 5 while music is on, 0 when it is off.
    if (GameCanvas.musicEnabled) {
      return GameCanvas.volume;
    }
    return 0;
  }

  /**
   * Defaults are music off at level 4 and sound on; nothing is saved here.
   */
  public static final void resetAudioSettings() {
    GameCanvas.musicEnabled = false;
    GameCanvas.volume = 4;
    GameCanvas.soundEnabled = true;
  }

  /**
   * Stops and releases the player. It is set to null even when a call fails, so playMusic can
   * create a new one.
   */
  public static void stopMusic() {
    if (musicPlayer != null) {
      try {
        musicPlayer.stop();
        musicPlayer.deallocate();
        musicPlayer.close();
        musicPlayer = null;
        System.gc();
        return;
      } catch (Exception e) {
        musicPlayer = null;
        System.gc();
        return;
      }
    }
  }

  /**
   * Stops only MIDI playback (audioType 0).
   */
  public static void pauseMusic() {
    stopMidiMusic();
  }

  public static void stopMidiMusic() {
    if (audioType == 0) {
      stopMusic();
    }
  }

  /**
   * Plays tracks 0 to 3, looping forever, when music is on; other track numbers are ignored. The
   * previous player is stopped first, and any failure releases the new one. The content type is
   * audio/midi, because audioType is set to 0 on both paths above.
   */
  public static void playMusic(int track) {
    if (track >= 4) {
      return;
    }
    audioType = 0;
    currentTrack = track;
    if (musicFiles[currentTrack].endsWith("mid")) {
      audioType = 0;
    }
    if (GameCanvas.musicEnabled) {
      stopMusic();
      String path = musicFiles[currentTrack];
      int type = audioType;
      if (GameCanvas.musicEnabled && musicPlayer == null) {
        try {
          String contentType;
          if (type == 0) {
            contentType = "audio/midi";
          } else {
            contentType = "audio/amr";
          }
          InputStream is = CalraRel.getResourceAsStream(gameCanvas.getClass(), path, "");
          (musicPlayer = Manager.createPlayer(is, contentType)).setLoopCount(-1);
          musicPlayer.prefetch();
          musicPlayer.start();
          VolumeControl control = (VolumeControl) musicPlayer.getControl("VolumeControl");
          control.setLevel(20 * GameCanvas.volume);
          return;
        } catch (Exception e) {
          stopMusic();
          return;
        }
      }
    }
  }

  // SETTINGS

  // Decodes \\uXXXX escapes
  private static String unescape(String text) {
    // Replaces a backslash, the letter u and four hex digits with that char; for example, hex 00E9
    // gives the char with code 233. A shorter sequence at the end is copied as it is.
    int pos = 0;
    int length = text.length();
    StringBuffer buffer = new StringBuffer();
    while (pos < length) {
      char ch;
      if ((ch = text.charAt(pos)) == '\\' && pos + 6 <= length && text.charAt(pos + 1) == 'u') {
        buffer.append((char) Integer.parseInt(text.substring(pos + 2, pos + 6), 16));
        pos += 6;
        continue;
      }
      buffer.append(ch);
      pos++;
    }
    return buffer.toString();
  }

  // Reads the line after "[key]" from the settings file
  private static String readSetting(String key) throws IOException {
    // Scans the resource byte by byte, comparing each name between [ and ] with key. After a
    // match, the rest of that same line is the value, with one leading = dropped, and it is
    // unescaped. Returns null when no match is found before the end.
    InputStream is = CalraRel.getResourceAsStream(gameCanvas.getClass(), "/GMG/GMG_settings.txt", "");
    DataInputStream dis = new DataInputStream(is);
    StringBuffer keyBuffer = new StringBuffer();
    StringBuffer valueBuffer = new StringBuffer();
    String value = null;
    boolean inKey = false;
    boolean found = false;
    boolean reading = true;
    while (reading) {
      try {
        int read;
        // Bytes above 127 start a two-byte UTF-8 sequence; for example, C3 A9 gives (195 - 194 <<
        // 6) + 169 = 233.
        if ((read = dis.read()) > 127) {
          // Two byte UTF-8 sequence
          int next = dis.read();
          read = next + (read - 194 << 6);
        }
        if (read < 0) {
          reading = false;
          continue;
        }
        char ch = (char) read;
        if (!found) {
          if (ch == '[') {
            inKey = true;
            continue;
          }
          if (ch == ']') {
            inKey = false;
          }
          if (inKey) {
            keyBuffer.append(ch);
            continue;
          }
          String name = keyBuffer.toString();
          keyBuffer.delete(0, keyBuffer.length());
          if (key.equals(name)) {
            found = true;
          }
          continue;
        }
        // A carriage return or a newline ends the value.
        if (ch != '\r' && ch != '\n') {
          if (ch == '=' && valueBuffer.length() == 0) {
            continue;
          }
          valueBuffer.append(ch);
          continue;
        }
        value = unescape(valueBuffer.toString());
        valueBuffer = null;
        keyBuffer = null;
        reading = false;
      } catch (EOFException e) {
        reading = false;
      }
    }
    dis.close();
    return value;
  }

  // Looks the name up in the application properties, then in the settings file
  private static String getProperty(String name, boolean localized) throws IOException {
    // Localized lookups try the plain name, then name-languageCode in the application properties,
    // and unescape what they find there; otherwise they read the settings file under the suffixed
    // name. Plain lookups try the application property and then the settings file, and return the
    // value as read.
    String value = null;
    String key = name;
    if (localized) {
      value = GameCanvas.midlet.getAppProperty(key);
    }
    if (!localized || value == null) {
      if (localized) {
        key = name + "-" + GameCanvas.getLanguageCode();
      }
      value = GameCanvas.midlet.getAppProperty(key);
      if (!localized || value == null) {
        if (value == null) {
          value = readSetting(key);
        }
        return value;
      }
    }
    value = unescape(value);
    return value;
  }

  /**
   * Acts only when GMG-AppState is read and url is not null. Open stops the music, hands the url
   * to platformRequest and, if asked, enters return slot 2. Close does the same and then exits the
   * game.
   */
  private static void openLink(String url, boolean returnToMenu) throws IOException {
    String state;
    if ((state = getProperty("GMG-AppState", false)) != null && url != null) {
      if (state.equals("Open")) {
        stopMusic();
        GameCanvas.midlet.platformRequest(url);
        if (returnToMenu) {
          gotoMenu(menuReturnTargets[2]);
          return;
        }
      } else if (state.equals("Close")) {
        stopMusic();
        GameCanvas.midlet.platformRequest(url);
        gameCanvas.exit();
      }
    }
  }

  /**
   * Reads record 1 as a boolean music flag and a byte language index. Returns true whenever the
   * store opens, even with no record, and false when it is missing or reading fails; a record read
   * only partly may already have changed the music flag.
   */
  private static boolean loadProgress() {
    try {
      RecordStore store;
      if ((store = CalraRel.openRecordStore(recordStoreName, false, "")).getNumRecords() > 0) {
        byte[] record = store.getRecord(1);
        DataInputStream dis = new DataInputStream(new ByteArrayInputStream(record));
        GameCanvas.musicEnabled = dis.readBoolean();
        byte languageIndex = dis.readByte();
        GameCanvas.language = GameCanvas.languages[languageIndex];
        dis.close();
      }
      store.closeRecordStore();
      return true;
    } catch (RecordStoreNotFoundException e) {
      return false;
    } catch (Exception e) {
      return false;
    }
  }

  /**
   * Writes the music flag and language index to record 1, using the first language when the
   * current one is not found, and adds the record when the store is empty. On failure, each
   * resource is closed separately. progressSaved only ever becomes true here.
   */
  public static void saveProgress() {
    ByteArrayOutputStream bytes = null;
    DataOutputStream out = null;
    RecordStore store = null;
    boolean saved = true;
    try {
      bytes = new ByteArrayOutputStream();
      (out = new DataOutputStream(bytes)).writeBoolean(GameCanvas.musicEnabled);
      int index;
      for (index = 0; index < GameCanvas.languages.length && GameCanvas.language != GameCanvas.languages[index]; index++) {}
      if (index >= GameCanvas.languages.length) {
        index = 0;
      }
      out.writeByte(index);
      byte[] data = bytes.toByteArray();
      if ((store = CalraRel.openRecordStore(recordStoreName, true, "")).getNumRecords() > 0) {
        store.setRecord(1, data, 0, data.length);
      } else {
        store.addRecord(data, 0, data.length);
      }
      out.close();
      bytes.close();
      store.closeRecordStore();
      out = null;
      bytes = null;
    } catch (Exception e) {
      try {
        out.close();
      } catch (Exception e2) {}
      try {
        bytes.close();
      } catch (Exception e2) {}
      try {
        store.closeRecordStore();
      } catch (Exception e2) {}
      saved = false;
    }
    progressSaved |= saved;
  }

  // DRAW LOADING BAR

  private static void drawProgressBar(Graphics g, int current, int total, int frame) {
    // On a 128 px screen: the margin is 8 and the bar is 112 by 5 px, centred on y 112 and so
    // drawn from y 110. Example: step 2 of 4 with frame 0 fills 56 px, with a border drawn around
    // the filled part.
    if (current < 0) {
      current = 0;
    }

    // Progress bar dimensions
    int margin = screenWidth >> 4;
    int totalWidth = screenWidth - (margin << 1);
    int totalHeight = screenHeight * 10 >> 8;

    int startX = current * totalWidth / total;
    int endX = (current + 1) * totalWidth / total;
    int y = (screenHeight * 224 >> 8) - (totalHeight >> 1);

    if (startX > totalWidth) startX = totalWidth;
    if (endX > totalWidth) endX = totalWidth;

    int progressWidth = startX + (endX - startX) * frame / 10000;

    // Draw track background
    g.setColor(0x006000);
    g.fillRect(margin, y, totalWidth, totalHeight);

    // Draw progress fill
    g.setColor(0xC0FF00);
    g.fillRect(margin, y, progressWidth, totalHeight);

    // Draw progress border
    g.setColor(0xBDFF40);
    g.drawRect(margin, y, progressWidth, totalHeight);
  }

  /**
   * Restores the starting values of the static initializer. It creates fresh image and result
   * arrays and sets currentMenu to -1, so the next update reloads Menus.bin and enters menu 0.
   * Fields not listed here keep their values.
   */
  public static void staticClinitSuperClone() {
    CalraRel.classLoaded("j");
    spareText = null;
    recordStoreName = "";
    imagePaths = new String[]{"", "logo.png", "MTEAM_logo.png", "gradient_strip.png", "menu_steak.png",
        "pause.png", "GMG/img1.png", "GMG/img2.png", "GMG/img3.png", ""};
    keepOpen = false;
    messageVisible = true;
    showSoftKeyLabels = false;
    savedResults = new int[8];
    lastResult = -1;
    slideIndex = 0;
    promptChoice = 0;
    spriteImages = new Image[10];
    spriteLayout = new int[10];
    spriteSource = new int[10];
    spriteKeep = new boolean[10];
    topOffset = 0;
    bonusKeySprite = -1;
    queueCount = 0;
    reservedFlag = false;
    transitioning = false;
    queueBase = 0;
    queueCursor = 0;
    pendingMenuId = -1;
    firstFrame = true;
    reloading = false;
    currentMenu = -1;
    requestedMenu = -1;
    backMenu = -1;
    menuReturnTargets = new int[8];
    canScrollDown = false;
    canScrollUp = false;
    showLeftArrow = false;
    showRightArrow = false;
    progressSaved = false;
    selectionSprite = -1;
    boxFrameImage = null;
    boxArrowImage = null;
    boxPortraitImage = null;
    box0Lines = null;
    box1Lines = null;
    boxX = null;
    boxY = null;
    boxDX = null;
    boxDY = null;
    boxHomeX = null;
    boxHomeY = null;
    boxScroll = null;
    boxState = null;
    boxPortrait = null;
    boxCursorColumn = null;
    cutsceneBoxes = null;
    cutscenePortraits = null;
    audioType = -1;
    musicPlayer = null;
    musicFiles = new String[]{"/music_theme.mid", "/music_maze.mid", "/music_shootout.mid", "/music_code.mid"};
  }

  /**
   * Drops every reference and zeroes the numbers so the memory can be reclaimed. The image,
   * binding and queue arrays are left null, and staticClinitSuperClone recreates the image arrays
   * before the menus are used again.
   */
  public static void staticSuperCleaningRoutine() {
    spareText = null;
    recordStoreName = null;
    imagePaths = null;
    menuTable = null;
    screenWidth = 0;
    screenHeight = 0;
    keepOpen = false;
    backgroundColor = 0;
    renderMode = 0;
    textParams = null;
    paramCount = 0;
    headerLines = null;
    messageLines = null;
    messageCentered = false;
    messageAlign = 0;
    messageVisible = false;
    pageCount = 0;
    menuItemTexts = null;
    menuItemActions = null;
    menuItemArgs = null;
    pageIndex = 0;
    textLines = null;
    pageCentered = false;
    bindingCount = 0;
    bindingKey = null;
    bindingFireOnPress = null;
    bindingAction = null;
    bindingArg = null;
    bindingLabel = null;
    bindingLongAction = null;
    bindingLongArg = null;
    showSoftKeyLabels = false;
    timerCount = 0;
    timerRemaining = null;
    timerReset = null;
    timerAction = null;
    timerArg = null;
    timerRepeat = null;
    savedResults = null;
    lastResult = 0;
    slideIndex = 0;
    promptChoice = 0;
    spriteImages = null;
    spriteLayout = null;
    spriteSource = null;
    spriteKeep = null;
    topOffset = 0;
    bonusKeySprite = 0;
    queueCount = 0;
    reservedFlag = false;
    transitioning = false;
    queueLabels = null;
    queueTypes = null;
    queueArgs = null;
    showLoadingBar = false;
    queueBase = 0;
    queueCursor = 0;
    pendingMenuId = 0;
    firstFrame = false;
    reloading = false;
    currentMenu = 0;
    requestedMenu = 0;
    backMenu = 0;
    menuReturnTargets = null;
    pageOffsets = null;
    pageVisibleLines = null;
    firstVisibleLine = 0;
    endVisibleLine = 0;
    visibleLineCount = 0;
    canScrollDown = false;
    canScrollUp = false;
    showLeftArrow = false;
    showRightArrow = false;
    progressSaved = false;
    headerFont = null;
    messageFont = null;
    bodyFont = null;
    hintFont = null;
    gameCanvas = null;
    topPadding = 0;
    middlePadding = 0;
    bottomPadding = 0;
    centerX = 0;
    availableHeight = 0;
    headerY = 0;
    marginOffset = 0;
    topY = 0;
    bottomY = 0;
    bodyY = 0;
    messageY = 0;
    selectionSprite = 0;
    boxFrameImage = null;
    boxArrowImage = null;
    boxPortraitImage = null;
    box0Lines = null;
    box1Lines = null;
    boxX = null;
    boxY = null;
    boxDX = null;
    boxDY = null;
    boxHomeX = null;
    boxHomeY = null;
    boxScroll = null;
    boxState = null;
    boxPortrait = null;
    boxCursorColumn = null;
    boxColumns = 0;
    boxWrapWidth = 0;
    boxVisibleLines = 0;
    boxTailOverlap = 0;
    boxArrowOffset = 0;
    showHint = false;
    hintIndex = 0;
    cutsceneState = 0;
    activeBox = 0;
    cutsceneMode = 0;
    cutsceneTexts = 0;
    cutsceneStep = 0;
    cutsceneBoxes = null;
    cutscenePortraits = null;
    audioType = 0;
    currentTrack = 0;
    musicPlayer = null;
  }
}
