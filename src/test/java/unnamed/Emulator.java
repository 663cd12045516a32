package unnamed;

import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Runs the MIDlet in MicroEmulator's headless host, in this VM, as the emulator starts it
 * with --appclassloader system; a later start goes through the same host again.
 */
final class Emulator
{
    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int SELECT = -5;
    static final int SOFT_LEFT = -6;
    static final int SOFT_RIGHT = -7;

    private Emulator()
    {
    }

    /** Starts the MIDlet, or starts it again, and waits for the music prompt. */
    static void start() throws Exception
    {
        if (MIDletBridge.getMicroEmulator() == null)
        {
            Headless.main(new String[] {"--appclassloader", "system", "--resizableDevice", "128", "128",
                "unnamed.CJCMIDlet", "--propertiesjad", System.getProperty("jad")});
        }
        else
        {
            ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        }
        waitMenu(2);
    }

    /** Starts the MIDlet and answers the music prompt with No. */
    static void startToMain() throws Exception
    {
        start();
        answerNo();
    }

    /** Answers the music prompt with No and waits for the menu after it. */
    static void answerNo() throws Exception
    {
        press(DOWN);
        press(SELECT);
        waitMenu(4);
    }

    /** The canvas of the running MIDlet. */
    static GameCanvas canvas()
    {
        return CJCMIDlet.mainScreen;
    }

    /** Presses and releases a key, and waits until the frame that saw it has ended. */
    static void press(int keyCode) throws Exception
    {
        GameCanvas canvas = canvas();
        canvas.keyPressed(keyCode);
        canvas.keyReleased(keyCode);
        waitFor(new Condition()
        {
            public boolean holds()
            {
                for (int i = 0; i < 20; i++)
                {
                    if (GameCanvas.keyStates[i] != 0)
                    {
                        return false;
                    }
                }
                return true;
            }
        });
        synchronized (canvas)
        {
        }
    }

    /** Opens a menu on the frame loop's lock and waits until it has loaded. */
    static void gotoMenu(int menu) throws Exception
    {
        synchronized (canvas())
        {
            MenuController.gotoMenu(menu);
        }
        waitMenu(menu);
    }

    /** Waits until a menu is current, its loading queue has run and it takes keys. */
    static void waitMenu(final int menu) throws Exception
    {
        waitFor(new Condition()
        {
            public boolean holds()
            {
                return menu == ((Integer) field("currentMenu")).intValue()
                    && ((Integer) field("queueCount")).intValue() == 0
                    && !((Boolean) field("firstFrame")).booleanValue();
            }
        });
        synchronized (canvas())
        {
        }
    }

    /** Reads a private static field of MenuController. */
    static Object field(String name)
    {
        try
        {
            Field field = MenuController.class.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(null);
        }
        catch (Exception e)
        {
            throw new IllegalStateException(e);
        }
    }

    /** The lines of the current text page, body items or right text joined by newlines. */
    static String page(String name)
    {
        String[] lines = (String[]) field(name);
        StringBuffer text = new StringBuffer();
        for (int i = 0; lines != null && i < lines.length; i++)
        {
            text.append(lines[i]).append('\n');
        }
        return text.toString();
    }

    /** Waits until page(name) holds a text. */
    static void waitPage(final String name, final String part) throws Exception
    {
        waitFor(new Condition()
        {
            public boolean holds()
            {
                return page(name).indexOf(part) >= 0;
            }
        });
    }

    /** Waits up to ten seconds for a condition. */
    static void waitFor(Condition condition) throws Exception
    {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.holds())
        {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /** Something waited for. */
    interface Condition
    {
        boolean holds();
    }
}
