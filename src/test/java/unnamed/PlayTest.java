/*
 * Drives the running MIDlet through the game scene with key presses and reads its state through
 * Emulator's field and page helpers. Each test starts at the main menu, and play() opens the scene
 * and waits for its first text box to settle. The tests cover a level's story up to its score,
 * pausing and resuming with music on, and the bonus unlocked by scoring all twelve levels.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.junit.Before;
import org.junit.Test;

/** The game scene: the level's story, its end and score, the next level, bonus, pause and resume. */
public class PlayTest
{
    /** Starts at the main menu. */
    @Before
    public void start() throws Exception
    {
        Emulator.startToMain();
    }

    /**
     * Reads entry 0 of the scene's boxState array; the tests treat 16 as the first box fully
     * shown.
     */
    private static int boxState()
    {
        return ((int[]) Emulator.field("boxState"))[0];
    }

    /**
     * Polls until the first box reaches state 16, so later presses and reads see the box after its
     * entrance.
     */
    private static void waitBoxShown() throws Exception
    {
        Emulator.waitFor(new Emulator.Condition()
        {
            public boolean holds()
            {
                return boxState() == 16;
            }
        });
    }

    /**
     * From the main menu, select opens the scene (menu 12); this returns only once the first box
     * is shown.
     */
    private static void play() throws Exception
    {
        Emulator.press(Emulator.SELECT);
        Emulator.waitMenu(12);
        waitBoxShown();
    }

    /** The story slides in, scrolls, steps on with 5, changes portrait and ends the level with its score. */
    @Test
    public void levelRunsItsStoryToTheEndAndScores() throws Exception
    {
        play();
        assertEquals("The city sleeps,", Emulator.page("box0Lines").substring(0, 16));
        // Presses down until cutsceneMode reaches 3, which the checks below take as the end of the
        // scroll.
        while (((Integer) Emulator.field("cutsceneMode")).intValue() != 3)
        {
            Emulator.press(Emulator.DOWN);
        }
        // At the end, the scroll offset is the line count minus 3: for example, 10 lines give
        // offset 7, and up then moves it to 6.
        int last = ((String[]) Emulator.field("box0Lines")).length - 3;
        assertEquals(last, ((int[]) Emulator.field("boxScroll"))[0]);
        Emulator.press(Emulator.UP);
        assertEquals(last - 1, ((int[]) Emulator.field("boxScroll"))[0]);
        Emulator.press(Emulator.DOWN);
        // Key '5' steps the story on, and the new text is checked only after the box is shown
        // again.
        Emulator.press('5');
        waitBoxShown();
        assertEquals("Find the courier\nat the station.\n", Emulator.page("box0Lines"));
        Emulator.press('5');
        Emulator.waitPage("box0Lines", "Chief: Be quick");
        waitBoxShown();
        assertEquals(1, ((int[]) Emulator.field("boxPortrait"))[0]);
        // Paints the scene into an offscreen 128 by 128 image, so the drawing code runs with
        // portrait 1 set.
        CJCMIDlet.mainScreen.paintScene(Image.createImage(128, 128).getGraphics());
        Emulator.press('5');
        // The last '5' ends the level on menu 14, whose score must be above 900 and at most 1000.
        Emulator.waitMenu(14);
        int score = GameCanvas.getLevelScore(0);
        assertTrue(score > 900 && score <= 1000);
        assertEquals("Level done!\nLevel 1\nScore " + score + "\n", Emulator.page("textLines"));
        Emulator.gotoMenu(9);
        assertTrue(Emulator.page("textLines").startsWith("Total: " + score + "\nLevel 1: " + score + "\nLevel 2: 0\n"));
        Emulator.gotoMenu(14);
        // From the level's end page, the left soft key opens level 2, whose story begins with "The
        // station is".
        Emulator.press(Emulator.SOFT_LEFT);
        Emulator.waitMenu(12);
        Emulator.waitPage("box0Lines", "The station is");
    }

    /** Pause by the soft key and by pauseApp stops the music; resume returns where it was. */
    @Test
    public void pauseAndResumeKeepTheScene() throws Exception
    {
        // Music is turned on before the scene opens so the maze track plays; the flag is set back
        // to false when the test runs through.
        GameCanvas.musicEnabled = true;
        play();
        assertEquals(Player.STARTED, ((Player) Emulator.field("musicPlayer")).getState());
        assertEquals("/music_maze.mid", MenuController.musicFiles[MenuController.currentTrack]);
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.waitMenu(13);
        assertNull(Emulator.field("musicPlayer"));
        Emulator.press(Emulator.SELECT);
        Emulator.waitMenu(12);
        assertEquals(16, boxState());
        assertEquals("The city sleeps,", Emulator.page("box0Lines").substring(0, 16));
        assertEquals(Player.STARTED, ((Player) Emulator.field("musicPlayer")).getState());
        CJCMIDlet midlet = GameCanvas.midlet;
        // Calling pauseApp directly also lands on the pause page (13) and drops the player, and
        // startApp alone does not restart it.
        midlet.pauseApp();
        Emulator.waitMenu(13);
        assertNull(Emulator.field("musicPlayer"));
        midlet.startApp();
        assertNull(Emulator.field("musicPlayer"));
        // On the pause page, down then select quits, which the test sees as mainScreen becoming
        // null.
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.SELECT);
        Emulator.waitFor(new Emulator.Condition()
        {
            public boolean holds()
            {
                return CJCMIDlet.mainScreen == null;
            }
        });
        GameCanvas.musicEnabled = false;
    }

    /** With all twelve levels scored the bonus soft key shows, and play starts at level 1 again. */
    @Test
    public void allLevelsScoredGiveTheBonus() throws Exception
    {
        // Entry 7 of bindingLabel is -1 before any score is set, which is the state with no bonus
        // soft key.
        assertEquals(-1, ((int[]) Emulator.field("bindingLabel"))[7]);
        // Fills the private levelScores array through reflection, so 10 * i over twelve levels
        // totals 10 * 66 = 660.
        Field scores = GameCanvas.class.getDeclaredField("levelScores");
        scores.setAccessible(true);
        int[] levelScores = (int[]) scores.get(null);
        for (int i = 0; i < 12; i++)
        {
            levelScores[i] = 10 * i;
        }
        assertEquals(660, GameCanvas.getTotalScore());
        // Reopening the main menu after scoring makes the right soft key lead to page 15, and from
        // there back to 4.
        Emulator.gotoMenu(4);
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.waitMenu(15);
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.waitMenu(4);
        play();
        assertEquals("The city sleeps,", Emulator.page("box0Lines").substring(0, 16));
    }
}
