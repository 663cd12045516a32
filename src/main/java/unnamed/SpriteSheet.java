package unnamed;

import calrarel.CalraRel;

/**
 * <p>Title: SpriteSheet</p>
 * <p>Description: Registered with CalraRel as "g", so that ClassManager restores and
 * clears its statics on a restart. It holds no statics of its own.</p>
 */
public final class SpriteSheet
{
    static
    {
        CalraRel.classLoaded("g");
    }

    /**
     * Restore the static variables in this class.
     */
    public static void staticClinitSuperClone()
    {
        CalraRel.classLoaded("g");
    }

    /**
     * Clear the static variables in this class.
     */
    public static void staticSuperCleaningRoutine()
    {
    }

}
