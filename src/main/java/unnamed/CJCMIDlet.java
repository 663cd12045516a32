package unnamed;

import calrarel.FakeDisplay;
import calrarel.FakeMIDlet;
import calrarel.CalraRel;

/**
 * The canvas is held statically so it outlives a pause and resume. Only destroyApp and
 * staticSuperCleaningRoutine drop it.
 */
public class CJCMIDlet extends FakeMIDlet
{
    static
    {
        CalraRel.classLoaded("CJCMIDlet");
    }

    /** The main screen for the MIDlet. */
    public static GameCanvas mainScreen = null;

    /**
     * Initialises the MIDlet for operation. This method is called before the
     * MIDlet becomes active. It creates the canvas on first start and makes it
     * the current display.
     */
    public void startApp()
    {
        // Only the first start builds and starts the canvas. A resume reuses it and calls
        // showNotify to pair with the hideNotify sent in pauseApp.
        if (mainScreen == null)
        {
            mainScreen = new GameCanvas(this);
            if (mainScreen != null)
            {
                mainScreen.start();
                FakeDisplay.getDisplay(this).setCurrent(mainScreen);
            }
        }
        else
        {
            FakeDisplay.getDisplay(this).setCurrent(mainScreen);
            mainScreen.showNotify();
        }
    }

    /**
     * Called when the MIDlet is being paused either at its own request or by
     * the system.
     */
    protected void pauseApp()
    {
        if (mainScreen != null)
        {
            mainScreen.hideNotify();
        }
        notifyPaused();
    }

    /**
     * Called to clean up and destroy all the resources used.
     *
     * @param conditional True if this method can throw a
     *             MIDletStateChangeException.
     */
    protected void destroyApp(boolean conditional)
    {
        if (mainScreen != null)
        {
            GameCanvas.releaseResources();
            // Cleared so a later startApp builds a fresh canvas rather than reusing one whose
            // resources were released.
            mainScreen = null;
        }
    }

    /** Causes the game to exit. */
    public final void exitApp()
    {
        // Resources are released before the display is cleared and the platform is told the MIDlet
        // is destroyed.
        destroyApp(false);
        FakeDisplay.getDisplay(this).setCurrent(null);
        notifyDestroyed();
    }


    /**
     * Restore the static variables in this class.
     */
    public static void staticClinitSuperClone()
    {
        // Repeats the static initialiser's registration, so a restored class is recorded as loaded
        // again.
        CalraRel.classLoaded("CJCMIDlet");
        mainScreen = null;
    }

    /**
     * Clear the static variables in this class.
     */
    public static void staticSuperCleaningRoutine()
    {
        mainScreen = null;
    }
    
}
