package unnamed;

import calrarel.CalraRel;

/**
 * <p>Title: DemoShellActivator</p>
 * <p>Description: Registered with CalraRel as "DemoShellActivator", so that ClassManager restores and
 * clears its statics on a restart. It holds no statics of its own.</p>
 */
public final class DemoShellActivator
{
    static
    {
        CalraRel.classLoaded("DemoShellActivator");
    }

    /**
     * Restore the static variables in this class.
     */
    public static void staticClinitSuperClone()
    {
        CalraRel.classLoaded("DemoShellActivator");
    }

    /**
     * Clear the static variables in this class.
     */
    public static void staticSuperCleaningRoutine()
    {
    }

}
