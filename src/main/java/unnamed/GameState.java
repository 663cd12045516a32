package unnamed;

import calrarel.CalraRel;

/**
 * <p>Title: GameState</p>
 * <p>Description: Registered with CalraRel as "f", so that ClassManager restores and
 * clears its statics on a restart. It holds no statics of its own.</p>
 */
public final class GameState
{
    static
    {
        CalraRel.classLoaded("f");
    }

    /**
     * Restore the static variables in this class.
     */
    public static void staticClinitSuperClone()
    {
        CalraRel.classLoaded("f");
    }

    /**
     * Clear the static variables in this class.
     */
    public static void staticSuperCleaningRoutine()
    {
    }

}
