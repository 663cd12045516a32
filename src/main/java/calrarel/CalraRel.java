package calrarel;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * <p>Title: CalraRel</p>
 * <p>Description: The runtime the game's classes go through: logging, resources, images,
 * the record store, and the list of loaded classes that a restart in the same VM cleans
 * and restores through ClassManager.</p>
 */
public final class CalraRel
{
    /** The stream the code logs to. */
    public static PrintStream out = System.out;

    /** The keys of the classes registered since the last restart, each once. */
    private static Vector loadedClasses = new Vector();

    /** Has a MIDlet been created in this VM? */
    private static boolean midletStarted = false;

    /**
     * Record that a class has been loaded.
     *
     * @param key the name ClassManager knows the class by
     */
    public static void classLoaded(String key)
    {
        if (!loadedClasses.contains(key))
        {
            loadedClasses.addElement(key);
        }
    }

    /**
     * Called as each MIDlet is created. From the second on, every registered class is
     * cleaned, forgotten, then restored, which registers it again.
     */
    static void midletCreated()
    {
        if (midletStarted)
        {
            String[] keys = new String[loadedClasses.size()];
            loadedClasses.copyInto(keys);
            for (int i = 0; i < keys.length; i++)
            {
                ClassManager.cleanClass(keys[i]);
            }
            loadedClasses.removeAllElements();
            for (int i = 0; i < keys.length; i++)
            {
                ClassManager.reinitClass(keys[i]);
            }
        }
        midletStarted = true;
    }

    /**
     * Open a resource relative to a class.
     *
     * @param owner the class the name is relative to
     * @param name the resource name, absolute when it starts with '/'
     * @param key the key of the calling class
     * @return the stream, or null if there is no such resource
     */
    public static InputStream getResourceAsStream(Class owner, String name, String key)
    {
        return owner.getResourceAsStream(name);
    }

    /**
     * Create an image from a resource.
     *
     * @param name the absolute resource name
     * @param key the key of the calling class
     * @return the image
     * @throws IOException if the resource cannot be read
     */
    public static Image createImage(String name, String key) throws IOException
    {
        return Image.createImage(name);
    }

    /**
     * Open a record store.
     *
     * @param name the record store name
     * @param create create the store if it does not exist
     * @param key the key of the calling class
     * @return the open record store
     * @throws RecordStoreException if the store cannot be opened
     */
    public static RecordStore openRecordStore(String name, boolean create, String key)
        throws RecordStoreException
    {
        return RecordStore.openRecordStore(name, create);
    }
}
