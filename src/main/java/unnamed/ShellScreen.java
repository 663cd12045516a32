package unnamed;

import calrarel.CalraRel;

/**
 * <p>Title: ShellScreen</p>
 * <p>Description: Registered with CalraRel as "a", so that ClassManager restores and
 * clears its statics on a restart. It holds no statics of its own.</p>
 */
public final class ShellScreen
{
    static
    {
        CalraRel.classLoaded("a");
    }

    /**
     * Restore the static variables in this class.
     */
    public static void staticClinitSuperClone()
    {
        CalraRel.classLoaded("a");
    }

    /**
     * Clear the static variables in this class.
     */
    public static void staticSuperCleaningRoutine()
    {
    }

}
