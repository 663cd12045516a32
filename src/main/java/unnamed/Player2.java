package unnamed;

import calrarel.CalraRel;

/**
 * <p>Title: Player2</p>
 * <p>Description: Registered with CalraRel as "i", so that ClassManager restores and
 * clears its statics on a restart. It holds no statics of its own.</p>
 */
public final class Player2
{
    static
    {
        CalraRel.classLoaded("i");
    }

    /**
     * Restore the static variables in this class.
     */
    public static void staticClinitSuperClone()
    {
        CalraRel.classLoaded("i");
    }

    /**
     * Clear the static variables in this class.
     */
    public static void staticSuperCleaningRoutine()
    {
    }

}
