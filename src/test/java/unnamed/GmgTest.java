package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;

/** Get More Games at boot, at exit and with the Close app state, by the JAD's GMG properties. */
public class GmgTest
{
    private static final File JAD = new File(System.getProperty("jad"));

    private byte[] original;

    /** Starts with the JAD's GMG-Location and GMG-AppState replaced. */
    private void startWith(String location, String state) throws Exception
    {
        startWith(location, state, "Slideshow");
    }

    /** Starts with the JAD's GMG-Location, GMG-AppState and GMG-Modes replaced. */
    private void startWith(String location, String state, String modes) throws Exception
    {
        original = Files.readAllBytes(JAD.toPath());
        String jad = new String(original, "UTF-8").replace("GMG-Location: Menu", "GMG-Location: " + location)
            .replace("GMG-AppState: Open", "GMG-AppState: " + state).replace("GMG-Modes: Slideshow", "GMG-Modes: " + modes);
        Files.write(JAD.toPath(), jad.getBytes("UTF-8"));
        Emulator.start();
    }

    /** Puts the JAD back. */
    @After
    public void restore() throws Exception
    {
        Files.write(JAD.toPath(), original);
    }

    private static void waitExited() throws Exception
    {
        Emulator.waitFor(new Emulator.Condition()
        {
            public boolean holds()
            {
                return CJCMIDlet.mainScreen == null;
            }
        });
    }

    /** Location Boot: the prompt follows the music prompt, and no leads to the main menu. */
    @Test
    public void bootLocationPromptsAfterTheMusicPrompt() throws Exception
    {
        startWith("Boot", "Open");
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.SELECT);
        Emulator.waitMenu(11);
        assertEquals("Get more\ngames now?\n", Emulator.page("textLines"));
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.waitMenu(4);
        assertTrue(Emulator.page("pageVisibleLines").indexOf("Games") < 0);
    }

    /** Location Exit: exit goes through the prompt, and no quits. */
    @Test
    public void exitLocationPromptsBeforeQuitting() throws Exception
    {
        startWith("Exit", "Open");
        Emulator.answerNo();
        Emulator.gotoMenu(10);
        Emulator.press(Emulator.SELECT);
        Emulator.waitMenu(11);
        Emulator.press(Emulator.SOFT_RIGHT);
        waitExited();
    }

    /** App state Close: the prompt says so, and following a slide's link quits the MIDlet. */
    @Test
    public void closeStateWarnsAndQuitsOnTheLink() throws Exception
    {
        startWith("Menu", "Close");
        Emulator.answerNo();
        Emulator.gotoMenu(11);
        assertTrue(Emulator.page("textLines").replace('\n', ' ').startsWith("The game closes to show"));
        Emulator.press(Emulator.SELECT);
        Emulator.waitMenu(30);
        Emulator.press(Emulator.SOFT_LEFT);
        waitExited();
    }

    /** The other mode with the Static first entry opens the static page 28. */
    @Test
    public void otherModeOpensTheStaticPage() throws Exception
    {
        startWith("Menu", "Open", "");
        Emulator.answerNo();
        Emulator.gotoMenu(11);
        Emulator.press(Emulator.SELECT);
        Emulator.waitMenu(28);
    }

    /** The slideshow 29 has a fourth slide with the settings' text, and wraps. */
    @Test
    public void slideshowEndsWithTheTextSlide() throws Exception
    {
        startWith("Menu", "Open");
        Emulator.gotoMenu(29);
        Emulator.press(Emulator.RIGHT);
        Emulator.press(Emulator.RIGHT);
        Emulator.press(Emulator.RIGHT);
        assertEquals("Static\n", Emulator.page("textLines"));
        Emulator.press(Emulator.RIGHT);
        assertEquals(0, ((Integer) Emulator.field("slideIndex")).intValue());
        assertEquals("", Emulator.page("textLines"));
    }
}
