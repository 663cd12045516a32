package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.Before;
import org.junit.Test;

/** The key map read from /keys.cfg, and keys reaching the menus' bindings. */
public class KeysTest
{
    /** Starts at the main menu. */
    @Before
    public void start() throws Exception
    {
        Emulator.startToMain();
    }

    private static void bind(int key, int action, int arg, boolean fireWhileHeld, int longAction, int longArg)
        throws Exception
    {
        Method bindKey = MenuController.class.getDeclaredMethod("bindKey", new Class[] {int.class, int.class,
            int.class, int.class, boolean.class, int.class, int.class});
        bindKey.setAccessible(true);
        synchronized (Emulator.canvas())
        {
            bindKey.invoke(null, new Object[] {new Integer(key), new Integer(action), new Integer(arg),
                new Integer(-1), Boolean.valueOf(fireWhileHeld), new Integer(longAction), new Integer(longArg)});
        }
    }

    /** Each device code of keys.cfg lands at its key index. */
    @Test
    public void keyMapGivesTheEmulatorsCodes() throws Exception
    {
        int[] expected = {48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 42, 35, -6, -7, -1, -2, -3, -4, -5, -8};
        for (int i = 0; i < expected.length; i++)
        {
            assertEquals(expected[i], GameCanvas.keyCodes[i]);
        }
    }

    /** A press sets held and pressed; keys are ignored before the key map is loaded. */
    @Test
    public void pressSetsStatesOnlyOnceMapped() throws Exception
    {
        GameCanvas canvas = Emulator.canvas();
        synchronized (canvas)
        {
            canvas.keyPressed(Emulator.DOWN);
            assertEquals(3, GameCanvas.keyStates[15]);
            canvas.keyReleased(Emulator.DOWN);
            assertEquals(2, GameCanvas.keyStates[15]);
            int[] codes = GameCanvas.keyCodes;
            GameCanvas.keyCodes = null;
            canvas.keyPressed(Emulator.UP);
            assertEquals(0, GameCanvas.keyStates[14]);
            GameCanvas.keyCodes = codes;
        }
    }

    /** A held key fires a fire-while-held binding each frame; a long press fires its own action. */
    @Test
    public void holdAndLongPressReachBindings() throws Exception
    {
        bind(15, 2, 0, true, 0, 0);
        Emulator.canvas().keyPressed(Emulator.DOWN);
        Thread.sleep(300);
        Emulator.canvas().keyReleased(Emulator.DOWN);
        assertTrue(((Integer) Emulator.field("pageIndex")).intValue() > 1);
        bind(15, 0, 0, false, 4, 7);
        Emulator.canvas().keyPressed(Emulator.DOWN);
        Emulator.waitMenu(7);
        Emulator.canvas().keyReleased(Emulator.DOWN);
    }

    /** A blank line ends the scan, so names below it, and a missing file, give 0. */
    @Test
    public void blankLineOrMissingFileGivesZero() throws Exception
    {
        KeyMap map = new KeyMap();
        map.load("/keys_blank.cfg");
        assertEquals(48, KeyMap.getKey0());
        assertEquals(0, KeyMap.getKey1());
        map.load("/none.cfg");
        assertEquals(0, KeyMap.getKey0());
        map.load("/keys.cfg");
        assertEquals(-1, KeyMap.getKeyUp());
    }
}
