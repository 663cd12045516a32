package calrarel;

import javax.microedition.midlet.MIDlet;

/**
 * <p>Title: FakeMIDlet</p>
 * <p>Description: The base of the game's MIDlet, a MIDlet of the host, so that the
 * platform starts the game's own class.</p>
 */
public abstract class FakeMIDlet extends MIDlet
{
    /**
     * Create the MIDlet. A second MIDlet in the same VM first has the classes of the
     * earlier run cleaned and restored.
     */
    protected FakeMIDlet()
    {
        CalraRel.midletCreated();
    }
}
