package calrarel;

import unnamed.CJCMIDlet;
import unnamed.DemoShellActivator;
import unnamed.BitmapFont;
import unnamed.GameCanvas;
import unnamed.GameState;
import unnamed.KeyMap;
import unnamed.Level;
import unnamed.MenuController;
import unnamed.Player2;
import unnamed.ShellScreen;
import unnamed.SpriteSheet;

/**
 * <p>Description: Access to the classes that can be swapped in and out.</p>
 */
public abstract class ClassManager
{
    /**
     * Restore the static variables in the given class.
     *
     * @param className the name of the class to reinit
     */
    public static void reinitClass(String className)
    {
        // Each key must equal the name the class passes to CalraRel.classLoaded, as KeyMap uses "k"
        // and BitmapFont uses "m". Matching is exact and case-sensitive. An unknown name does
        // nothing, and a null name throws NullPointerException.
        if (className.equals("DemoShellActivator"))
        {
            DemoShellActivator.staticClinitSuperClone();
        }
        else if (className.equals("a"))
        {
            ShellScreen.staticClinitSuperClone();
        }
        else if (className.equals("f"))
        {
            GameState.staticClinitSuperClone();
        }
        else if (className.equals("g"))
        {
            SpriteSheet.staticClinitSuperClone();
        }
        else if (className.equals("h"))
        {
            Level.staticClinitSuperClone();
        }
        else if (className.equals("i"))
        {
            Player2.staticClinitSuperClone();
        }
        else if (className.equals("j"))
        {
            MenuController.staticClinitSuperClone();
        }
        else if (className.equals("k"))
        {
            KeyMap.staticClinitSuperClone();
        }
        else if (className.equals("l"))
        {
            GameCanvas.staticClinitSuperClone();
        }
        else if (className.equals("CJCMIDlet"))
        {
            CJCMIDlet.staticClinitSuperClone();
        }
        else if (className.equals("m"))
        {
            BitmapFont.staticClinitSuperClone();
        }

    }

    /**
     * Clear the static variables in the given class.
     *
     * @param className the name of the class to clean
     */
    public static void cleanClass(String className)
    {
        // Takes the same keys as reinitClass. A class added to one chain needs adding to the
        // other, or it can be cleared but not restored, or the reverse.
        if (className.equals("DemoShellActivator"))
        {
            DemoShellActivator.staticSuperCleaningRoutine();
        }
        else if (className.equals("a"))
        {
            ShellScreen.staticSuperCleaningRoutine();
        }
        else if (className.equals("f"))
        {
            GameState.staticSuperCleaningRoutine();
        }
        else if (className.equals("g"))
        {
            SpriteSheet.staticSuperCleaningRoutine();
        }
        else if (className.equals("h"))
        {
            Level.staticSuperCleaningRoutine();
        }
        else if (className.equals("i"))
        {
            Player2.staticSuperCleaningRoutine();
        }
        else if (className.equals("j"))
        {
            MenuController.staticSuperCleaningRoutine();            
        }
        else if (className.equals("k"))
        {
            KeyMap.staticSuperCleaningRoutine();
        }
        else if (className.equals("l"))
        {
            GameCanvas.staticSuperCleaningRoutine();
        }
        else if (className.equals("CJCMIDlet"))
        {
            CJCMIDlet.staticSuperCleaningRoutine();
        }
        else if (className.equals("m"))
        {
            BitmapFont.staticSuperCleaningRoutine();
        }

    }

}
