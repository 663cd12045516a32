package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Start, exit and a second start in the same VM. */
public class StartTest
{
    /** The boot page's queue loads keys, texts, fonts and options, then the prompt opens. */
    @Test
    public void startLoadsAndShowsTheFirstMenu() throws Exception
    {
        Emulator.start();
        assertEquals(-1, GameCanvas.keyCodes[14]);
        assertEquals("English", Emulator.canvas().texts[2]);
        assertTrue(GameCanvas.smallFont.loaded);
        assertTrue(Emulator.page("messageLines").startsWith("Music is off.\nTurn it on?"));
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.SELECT);
        Emulator.waitMenu(4);
        Image[] images = (Image[]) Emulator.field("spriteImages");
        assertEquals(24, images[1].getHeight());
        assertTrue(Emulator.page("pageVisibleLines").startsWith("Play\nOptions\nScores\n"));
    }

    /** Exit asks first, then releases all, clears the display and destroys the MIDlet. */
    @Test
    public void exitReleasesAndDestroys() throws Exception
    {
        Emulator.startToMain();
        Emulator.press(Emulator.UP);
        Emulator.press(Emulator.SELECT);
        Emulator.waitMenu(10);
        Emulator.press(Emulator.SELECT);
        Emulator.waitFor(new Emulator.Condition()
        {
            public boolean holds()
            {
                return CJCMIDlet.mainScreen == null;
            }
        });
        assertNull(GameCanvas.smallFont);
        assertFalse(MIDletBridge.getCurrentMIDlet() instanceof CJCMIDlet);
    }

    /** A second start cleans and restores every registered class, and builds a new canvas. */
    @Test
    public void restartBeginsLikeTheFirstStart() throws Exception
    {
        Emulator.startToMain();
        GameCanvas first = Emulator.canvas();
        Emulator.gotoMenu(9);
        Emulator.start();
        assertNotSame(first, Emulator.canvas());
        assertEquals(2, ((Integer) Emulator.field("currentMenu")).intValue());
        assertNotNull(GameCanvas.keyMap);
        assertEquals(-7, KeyMap.getSoftRight());
    }
}
