package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import calrarel.CalraRel;

/**
 * <p>Title: GameCanvas</p>
 * <p>Description: The MIDlet's full-screen canvas. It runs the frame loop, turns the
 * device's keys into key states, holds the settings, texts and fonts that MenuController
 * reads, and runs the game scene.</p>
 * <p>The levels' own play is not part of this code: each level is its story scene, run
 * by MenuController's cutscene code, and endCutscene scores it as a plain stand-in.</p>
 */
public class GameCanvas extends Canvas implements Runnable
{
    static
    {
        CalraRel.classLoaded("l");
    }

    /** Milliseconds a frame lasts at the most. */
    private static final int FRAME_TIME = 50;

    /** Milliseconds a key is held before it counts as a long press. */
    private static final int LONG_PRESS_TIME = 600;

    /** The number of levels. */
    private static final int LEVEL_COUNT = 12;

    /** The menu of the game scene. */
    private static final int MENU_GAME = 12;

    /** The pause menu. */
    private static final int MENU_PAUSE = 13;

    /** The menu shown when a level ends. */
    private static final int MENU_LEVEL_END = 14;

    /** The volume page, whose changes apply when it is left. */
    private static final int MENU_VOLUME = 18;

    /** Menu action: pass the argument to MenuController.setCutsceneInput. */
    private static final int ACTION_CUTSCENE_INPUT = 34;

    /** Menu action: pause the game. */
    private static final int ACTION_PAUSE = 35;

    /** Menu condition: all levels have a score. */
    private static final int CONDITION_BONUS = 14;

    /** Text of the first level's story script; each level's script and steps take STORY_TEXTS_PER_LEVEL ids. */
    private static final int STORY_TEXTS = 70;

    /** Text ids each level's story takes. */
    private static final int STORY_TEXTS_PER_LEVEL = 5;

    /** Text id of the word for a level. */
    private static final int TEXT_LEVEL = 29;

    /** Text id of the word for a score. */
    private static final int TEXT_SCORE = 30;

    /** The current language, one of languages. */
    public static String language = null;

    /** The language codes, in the order of their names in the texts. */
    public static String[] languages = {"en", "de"};

    /** Is music on? */
    public static boolean musicEnabled = false;

    /** Are sounds on? */
    public static boolean soundEnabled = false;

    /** The music volume, 0 to 5. */
    public static int volume = 0;

    /** Key states by key index: bit 1 held, 2 pressed since the last frame, 4 long press. */
    public static byte[] keyStates = new byte[20];

    /** The device's code of each key index, null until the key map is loaded. */
    public static int[] keyCodes = null;

    /** The loaded key map. */
    public static KeyMap keyMap = null;

    /** The small font. */
    public static BitmapFont smallFont = null;

    /** The large font. */
    public static BitmapFont largeFont = null;

    /** The running MIDlet. */
    public static CJCMIDlet midlet = null;

    /** The score of each level, -1 where the level has none. */
    private static int[] levelScores = newLevelScores();

    /** The level being played, or last played. */
    private static int level = 0;

    /** Milliseconds the level has been played. */
    private static int levelTime = 0;

    /** Is the game scene showing? */
    private static boolean inScene = false;

    /** Has the level's story been started? */
    private static boolean sceneStarted = false;

    /** Is the game paused? */
    private static boolean paused = false;

    /** The thread running the frame loop; the loop ends when this is no longer it. */
    private static volatile Thread loopThread = null;

    /** The font for the text. */
    public BitmapFont mainFont = null;

    /** The texts of the current language, by id. */
    public String[] texts = null;

    /** When each held key was pressed, 0 once its long press is reported. */
    private long[] pressTimes = new long[20];

    /**
     * Create the canvas.
     *
     * @param owner the MIDlet
     */
    public GameCanvas(CJCMIDlet owner)
    {
        midlet = owner;
        setFullScreenMode(true);
    }

    /**
     * Make the level scores with no score.
     *
     * @return the scores
     */
    private static int[] newLevelScores()
    {
        int[] scores = new int[LEVEL_COUNT];
        for (int i = 0; i < LEVEL_COUNT; i++)
        {
            scores[i] = -1;
        }
        return scores;
    }

    /**
     * Start the frame loop on its own thread.
     */
    public void start()
    {
        loopThread = new Thread(this);
        loopThread.start();
    }

    /**
     * The frame loop: each frame updates the menus, then repaints.
     */
    public void run()
    {
        long last = System.currentTimeMillis();
        while (loopThread == Thread.currentThread())
        {
            long now = System.currentTimeMillis();
            frame((int) (now - last), now);
            last = now;
            repaint();
            try
            {
                Thread.sleep(FRAME_TIME);
            }
            catch (InterruptedException e)
            {
            }
        }
    }

    /**
     * Run one frame.
     *
     * @param delta milliseconds since the last frame
     * @param now the current time
     */
    private synchronized void frame(int delta, long now)
    {
        for (int i = 0; i < pressTimes.length; i++)
        {
            if ((keyStates[i] & 1) != 0 && pressTimes[i] != 0 && now - pressTimes[i] >= LONG_PRESS_TIME)
            {
                keyStates[i] |= 4;
                pressTimes[i] = 0;
            }
        }
        MenuController.update(delta);
        if (inScene)
        {
            levelTime += delta;
            MenuController.updateCutscene();
        }
    }

    /**
     * Draw the current page.
     *
     * @param g the graphics context
     */
    protected synchronized void paint(Graphics g)
    {
        MenuController.paint(g);
    }

    /**
     * Find the key index of a device key code.
     *
     * @param keyCode the device's code
     * @return the index, or -1 for an unmapped code or before the key map is loaded
     */
    private static int keyIndex(int keyCode)
    {
        if (keyCodes != null)
        {
            for (int i = 0; i < keyCodes.length; i++)
            {
                if (keyCodes[i] == keyCode)
                {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Mark a key held and pressed.
     *
     * @param keyCode the device's code
     */
    protected synchronized void keyPressed(int keyCode)
    {
        int index = keyIndex(keyCode);
        if (index >= 0)
        {
            keyStates[index] |= 3;
            pressTimes[index] = System.currentTimeMillis();
        }
    }

    /**
     * Mark a key no longer held.
     *
     * @param keyCode the device's code
     */
    protected synchronized void keyReleased(int keyCode)
    {
        int index = keyIndex(keyCode);
        if (index >= 0)
        {
            keyStates[index] &= ~1;
            pressTimes[index] = 0;
        }
    }

    /**
     * Resume the music when the canvas is shown again, unless the game waits paused.
     */
    public synchronized void showNotify()
    {
        if (musicEnabled && !paused)
        {
            MenuController.playMusic(MenuController.currentTrack);
        }
    }

    /**
     * Pause the music when the canvas is hidden, and the game if it is playing.
     */
    public synchronized void hideNotify()
    {
        if (inScene)
        {
            pause();
        }
        else
        {
            MenuController.pauseMusic();
        }
    }

    /**
     * Pause the game: stop the music and open the pause menu.
     */
    private static void pause()
    {
        paused = true;
        MenuController.pauseMusic();
        MenuController.gotoMenu(MENU_PAUSE);
    }

    /**
     * Stop the frame loop and the music, and drop the images and fonts.
     */
    public static void releaseResources()
    {
        Thread loop = loopThread;
        loopThread = null;
        MenuController.stopMusic();
        MenuController.releaseBoxImages();
        smallFont = null;
        largeFont = null;
        if (CJCMIDlet.mainScreen != null)
        {
            CJCMIDlet.mainScreen.mainFont = null;
        }
        if (loop != null && loop != Thread.currentThread())
        {
            try
            {
                loop.join();
            }
            catch (InterruptedException e)
            {
            }
        }
    }

    /**
     * Quit the MIDlet.
     */
    public void exit()
    {
        midlet.exitApp();
    }

    /**
     * Get the MIDlet's version.
     *
     * @return the MIDlet-Version property
     */
    public static String getVersion()
    {
        return midlet.getAppProperty("MIDlet-Version");
    }

    /**
     * Get the code of the current language.
     *
     * @return the code, such as "en"
     */
    public static String getLanguageCode()
    {
        return language;
    }

    /**
     * Keep the key map and load the texts of the current language.
     *
     * @param map the loaded key map
     * @param version the MIDlet's version
     * @throws IOException if the texts cannot be read
     */
    public void storeSettings(KeyMap map, String version) throws IOException
    {
        keyMap = map;
        texts = loadTexts("/texts_" + getLanguageCode() + ".txt");
    }

    /**
     * Read a UTF-8 text resource, one text a line, the line number being its id.
     *
     * @param name the resource name
     * @return the texts
     * @throws IOException if the resource cannot be read
     */
    private String[] loadTexts(String name) throws IOException
    {
        InputStream is = CalraRel.getResourceAsStream(getClass(), name, "l");
        byte[] buffer = new byte[1024];
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        int read;
        while ((read = is.read(buffer)) > 0)
        {
            data.write(buffer, 0, read);
        }
        is.close();
        String all = new String(data.toByteArray(), "UTF-8");
        Vector lines = new Vector();
        int start = 0;
        while (start < all.length())
        {
            int end = all.indexOf('\n', start);
            if (end == -1)
            {
                end = all.length();
            }
            String line = all.substring(start, end);
            if (line.endsWith("\r"))
            {
                line = line.substring(0, line.length() - 1);
            }
            lines.addElement(line);
            start = end + 1;
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    /**
     * Apply the loaded options: the audio defaults for what is not saved, and the title
     * music when music is on.
     */
    public static void applyOptions()
    {
        boolean music = musicEnabled;
        MenuController.resetAudioSettings();
        musicEnabled = music;
        if (musicEnabled)
        {
            MenuController.playMusic(0);
        }
    }

    /**
     * Load an image from the jar's root.
     *
     * @param path the image's path, "" for none
     * @return the image, or null for ""
     * @throws IOException if the image cannot be read
     */
    public Image loadImage(String path) throws IOException
    {
        if (path.length() == 0)
        {
            return null;
        }
        return CalraRel.createImage("/" + path, "l");
    }

    /**
     * A loading step of the game menu: 0 loads the text box images, 1 starts the level's
     * story unless it is already running.
     *
     * @param part the step
     */
    public void loadScene(int part)
    {
        if (part == 0)
        {
            MenuController.loadBoxImages("/box_frame.png", "/box_arrow.png", "/box_portraits.png");
        }
        else if (!sceneStarted)
        {
            MenuController.initCutscene(STORY_TEXTS + level * STORY_TEXTS_PER_LEVEL);
            sceneStarted = true;
        }
    }

    /**
     * Called when a menu has finished loading.
     *
     * @param menu the menu
     */
    public static void enterMenu(int menu)
    {
        inScene = menu == MENU_GAME;
    }

    /**
     * Called before a menu is left.
     *
     * @param menu the menu being left
     */
    public void onMenuLeave(int menu)
    {
        if (menu == MENU_VOLUME)
        {
            MenuController.playMusic(MenuController.currentTrack);
        }
    }

    /**
     * Called before a menu opens.
     *
     * @param menu the menu opening
     */
    public static void onMenuChange(int menu)
    {
        inScene = false;
    }

    /**
     * Draw the game scene: a cleared screen and the two text boxes.
     *
     * @param g the graphics context
     */
    public void paintScene(Graphics g)
    {
        g.setClip(0, 0, getWidth(), getHeight());
        g.setColor(0);
        g.fillRect(0, 0, getWidth(), getHeight());
        MenuController.paintTextBox(g, 0);
        MenuController.paintTextBox(g, 1);
    }

    /**
     * Draw a render mode that neither the menus nor the scene draw: a cleared screen.
     *
     * @param g the graphics context
     * @param mode the render mode
     */
    public static void drawScene(Graphics g, int mode)
    {
        g.setColor(0);
        g.fillRect(0, 0, g.getClipWidth(), g.getClipHeight());
    }

    /**
     * Run a menu command that MenuController does not know. The menus use none.
     *
     * @param opcode the command
     * @param pos the position after the command word
     * @return the position after the command's words
     */
    public static int executeCommand(int opcode, int pos)
    {
        return pos;
    }

    /**
     * Check a menu condition that MenuController does not know.
     *
     * @param condition the condition
     * @return whether it holds
     */
    public static boolean checkCondition(int condition)
    {
        return condition == CONDITION_BONUS && hasBonus();
    }

    /**
     * Run a menu action that MenuController does not know.
     *
     * @param action the action
     * @param arg its argument
     */
    public void handleMenuAction(int action, int arg)
    {
        if (action == ACTION_CUTSCENE_INPUT)
        {
            MenuController.setCutsceneInput(arg);
        }
        else if (action == ACTION_PAUSE)
        {
            pause();
        }
    }

    /**
     * Start the first level without a score, or the first level once all have one.
     *
     * @param menu the menu the game is started from
     */
    public void startGame(int menu)
    {
        level = 0;
        while (level < LEVEL_COUNT && levelScores[level] >= 0)
        {
            level++;
        }
        if (level == LEVEL_COUNT)
        {
            level = 0;
        }
        levelTime = 0;
        sceneStarted = false;
        paused = false;
        MenuController.playMusic(1 + level % 3);
        MenuController.gotoMenu(MENU_GAME);
    }

    /**
     * Return from the pause menu to the scene where it was, with its music.
     */
    public void resume()
    {
        paused = false;
        MenuController.playMusic(MenuController.currentTrack);
        MenuController.gotoMenu(MENU_GAME);
    }

    /**
     * End the level: score it, close the scene and show the level's end.
     */
    public static void endCutscene()
    {
        // The stand-in for the level's play: 1000 less 10 for each whole second taken.
        int score = 1000 - levelTime / 1000 * 10;
        levelScores[level] = score < 0 ? 0 : score;
        sceneStarted = false;
        inScene = false;
        MenuController.releaseBoxImages();
        MenuController.playMusic(0);
        MenuController.gotoMenu(MENU_LEVEL_END);
    }

    /**
     * Describe the last level played and its score.
     *
     * @return the text
     */
    public static String getStatusText()
    {
        String[] texts = CJCMIDlet.mainScreen.texts;
        return texts[TEXT_LEVEL] + " " + (level + 1) + "\n" + texts[TEXT_SCORE] + " " + getLevelScore(level);
    }

    /**
     * Get a level's score.
     *
     * @param index the level
     * @return its score, 0 where it has none
     */
    public static int getLevelScore(int index)
    {
        return levelScores[index] < 0 ? 0 : levelScores[index];
    }

    /**
     * Get the sum of the level scores.
     *
     * @return the total
     */
    public static int getTotalScore()
    {
        int total = 0;
        for (int i = 0; i < LEVEL_COUNT; i++)
        {
            total += getLevelScore(i);
        }
        return total;
    }

    /**
     * Has every level a score?
     *
     * @return true once all levels are scored
     */
    public static boolean hasBonus()
    {
        for (int i = 0; i < LEVEL_COUNT; i++)
        {
            if (levelScores[i] < 0)
            {
                return false;
            }
        }
        return true;
    }

    /**
     * Restore the static variables in this class.
     */
    public static void staticClinitSuperClone()
    {
        CalraRel.classLoaded("l");
        language = null;
        languages = new String[] {"en", "de"};
        musicEnabled = false;
        soundEnabled = false;
        volume = 0;
        keyStates = new byte[20];
        keyCodes = null;
        keyMap = null;
        smallFont = null;
        largeFont = null;
        midlet = null;
        levelScores = newLevelScores();
        level = 0;
        levelTime = 0;
        inScene = false;
        sceneStarted = false;
        paused = false;
        loopThread = null;
    }

    /**
     * Clear the static variables in this class.
     */
    public static void staticSuperCleaningRoutine()
    {
        language = null;
        languages = null;
        musicEnabled = false;
        soundEnabled = false;
        volume = 0;
        keyStates = null;
        keyCodes = null;
        keyMap = null;
        smallFont = null;
        largeFont = null;
        midlet = null;
        levelScores = null;
        level = 0;
        levelTime = 0;
        inScene = false;
        sceneStarted = false;
        paused = false;
        loopThread = null;
    }

}
