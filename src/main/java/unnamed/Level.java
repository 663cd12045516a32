package unnamed;

import calrarel.CalraRel;

/**
 * <p>Title: Level</p>
 * <p>Description: Registered with CalraRel as "h", so that ClassManager restores and
 * clears its statics on a restart. It holds no statics of its own.</p>
 */
public final class Level
{
    static
    {
        CalraRel.classLoaded("h");
    }

    /**
     * Restore the static variables in this class.
     */
    public static void staticClinitSuperClone()
    {
        CalraRel.classLoaded("h");
    }

    /**
     * Clear the static variables in this class.
     */
    public static void staticSuperCleaningRoutine()
    {
    }

}
