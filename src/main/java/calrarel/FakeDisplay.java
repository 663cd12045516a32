package calrarel;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * <p>Title: FakeDisplay</p>
 * <p>Description: Access to the host's display of a MIDlet.</p>
 */
public final class FakeDisplay
{
    /**
     * Get the display of a MIDlet.
     *
     * @param midlet the MIDlet whose display is wanted
     * @return the host's display, on which setCurrent shows a screen
     */
    public static Display getDisplay(MIDlet midlet)
    {
        return Display.getDisplay(midlet);
    }
}
