package unnamed;

import java.io.IOException;
import java.io.InputStream;

import calrarel.CalraRel;

/**
 * <p>Title: KeyMap</p>
 * <p>Description: Class to store filtered keys</p>
 */
public final class KeyMap
{
    static
    {
        CalraRel.classLoaded("k");
    }

    /**
     * Every code stays 0 until load runs, returns to 0 after staticSuperCleaningRoutine, and is 0
     * for any name absent from the file.
     */
    private static int key0;
    private static int key1;
    private static int key2;
    private static int key3;
    private static int key4;
    private static int key5;
    private static int key6;
    private static int key7;
    private static int key8;
    private static int key9;
    private static int keyStar;
    private static int keyPound;
    private static int keyUp;
    private static int keyDown;
    private static int keyLeft;
    private static int keyRight;
    private static int keyCentre;
    private static int softLeft;
    private static int softRight;
    private static int softCentre;

    /**
     * Load the key map.
     * @param filename the key map resource
     * @return always true
     */
    public final boolean load(String filename)
    {
        // Each call reopens the resource and scans it from the start, so a load makes 24 passes.
        // The CUSTOM entries are read but their codes are discarded.
        key0 = readKeyValue(filename, "KEY_0");
        key1 = readKeyValue(filename, "KEY_1");
        key2 = readKeyValue(filename, "KEY_2");
        key3 = readKeyValue(filename, "KEY_3");
        key4 = readKeyValue(filename, "KEY_4");
        key5 = readKeyValue(filename, "KEY_5");
        key6 = readKeyValue(filename, "KEY_6");
        key7 = readKeyValue(filename, "KEY_7");
        key8 = readKeyValue(filename, "KEY_8");
        key9 = readKeyValue(filename, "KEY_9");
        keyStar = readKeyValue(filename, "KEY_S");
        keyPound = readKeyValue(filename, "KEY_P");
        keyUp = readKeyValue(filename, "KEY_U");
        keyDown = readKeyValue(filename, "KEY_D");
        keyLeft = readKeyValue(filename, "KEY_L");
        keyRight = readKeyValue(filename, "KEY_R");
        keyCentre = readKeyValue(filename, "KEY_CENTRE");
        softLeft = readKeyValue(filename, "SOFT_L");
        softRight = readKeyValue(filename, "SOFT_R");
        softCentre = readKeyValue(filename, "SOFT_C");
        readKeyValue(filename, "CUSTOM_1");
        readKeyValue(filename, "CUSTOM_2");
        readKeyValue(filename, "CUSTOM_3");
        readKeyValue(filename, "CUSTOM_4");
        return true;
    }

    /**
     * Read the key value.
     *
     * @param filename the key map file.
     * @param keyType the type of key to read
     * @return The key code.
     */
    private int readKeyValue(String filename, String keyType)
    {
        InputStream dataFile = null;
        String dataLine = null;
        int keyCode = 0;
        boolean keyRead = false;
        
        // Every failure yields 0: null arguments, a missing resource, an absent name, or an empty
        // or non-numeric value.
        if (filename == null || keyType == null)
        {
            return keyCode;
        }
        
        try
        {        
            dataFile = CalraRel.getResourceAsStream(this.getClass(), filename, "k");
            if (dataFile == null)
            {
                return 0;
            }
            
            while (!keyRead)
            {        
                // Lines are expected as NAME=value ending in CR LF. Names are compared exactly and
                // are not trimmed, so a space before '=' prevents a match. A blank line makes this
                // return null and ends the scan, so names below it are never found.
                dataLine = readToken(dataFile, '=');
                if (dataLine == null)
                {
                    keyRead = true;
                }
                else if (dataLine.equals(keyType))
                {
                    // The value runs to the carriage return and is trimmed before parsing. An
                    // empty value gives "" and parseInt throws. A stream ending with no value
                    // gives null and trim throws. Both land in the catch with keyCode still 0.
                    keyCode = Integer.parseInt(readToken(dataFile, 13).trim());
                    keyRead = true;
                }
                else
                {
                    // Skips this entry's value up to the CR, then one more byte for the LF. With
                    // LF-only line ends, that byte would be the first letter of the next name.
                    readToken(dataFile, 13);
                    dataFile.read();
                }
            }
        }
        catch (Exception e)
        {
            // On a read or parse failure return whatever was found so far.
            return keyCode;
        }
        finally
        {
            // Runs on the early return and after the catch as well, so the stream is closed on
            // every path that opened it.
            if (dataFile != null)
            {
                try
                {
                    dataFile.close();
                }
                catch (IOException e)
                {
                }
			}
        }
        return keyCode;
    }

    /**
     * Get the code for 0.
     *
     * @return the key code for the zero key
     */
    public static final int getKey0()
    {
        return key0;
    }

    /**
     * Get the code for 1.
     *
     * @return the key code for the one key
     */
    public static final int getKey1()
    {
        return key1;
    }

    /**
     * Get the code for 2.
     *
     * @return the key code for the two key
     */
    public static final int getKey2()
    {
        return key2;
    }

    /**
     * Get the code for 3.
     *
     * @return the key code for the three key
     */
    public static final int getKey3()
    {
        return key3;
    }

    /**
     * Get the code for 4.
     *
     * @return the key code for the four key
     */
    public static final int getKey4()
    {
        return key4;
    }

    /**
     * Get the code for 5.
     *
     * @return the key code for the five key
     */
    public static final int getKey5()
    {
        return key5;
    }

    /**
     * Get the code for 6.
     *
     * @return the key code for the six key
     */
    public static final int getKey6()
    {
        return key6;
    }

    /**
     * Get the code for 7.
     *
     * @return the key code for the seven key
     */
    public static final int getKey7()
    {
        return key7;
    }

    /**
     * Get the code for 8.
     *
     * @return the key code for the eight key
     */
    public static final int getKey8()
    {
        return key8;
    }

    /**
     * Get the code for 9.
     *
     * @return the key code for the nine key
     */
    public static final int getKey9()
    {
        return key9;
    }

    /**
     * Get the code for STAR.
     *
     * @return the key code for the star key
     */
    public static final int getKeyStar()
    {
        return keyStar;
    }

    /**
     * Get the code for POUND.
     *
     * @return the key code for the pound key
     */
    public static final int getKeyPound()
    {
        return keyPound;
    }

    /**
     * Get the code for UP.
     *
     * @return the key code for the up key
     */
    public static final int getKeyUp()
    {
        return keyUp;
    }

    /**
     * Get the code for DOWN.
     *
     * @return the key code for the down key
     */
    public static final int getKeyDown()
    {
        return keyDown;
    }

    /**
     * Get the code for LEFT.
     *
     * @return the key code for the left key
     */
    public static final int getKeyLeft()
    {
        return keyLeft;
    }

    /**
     * Get the code for RIGHT.
     *
     * @return the key code for the right key
     */
    public static final int getKeyRight()
    {
        return keyRight;
    }

    /**
     * Get the code for Centre.
     *
     * @return the code for the centre of the d-pad
     */
    public static final int getKeyCentre()
    {
        return keyCentre;
    }

    /**
     * Get the code for soft left.
     *
     * @return the key code for the soft left access
     */
    public static final int getSoftLeft()
    {
        return softLeft;
    }

    /**
     * Get the code for soft right.
     *
     * @return the key code for the soft right access
     */
    public static final int getSoftRight()
    {
        return softRight;
    }

    /**
     * Get the code for soft centre.
     *
     * @return the key code for the soft centre access
     */
    public static final int getSoftCentre()
    {
        return softCentre;
    }

    /**
     * Read a word, up until a specific extraction character.
     *
     * @param input the stream to read
     * @param extraction the char that indicates end of token
     * @return the string read
     */
    private static String readToken(InputStream input, int extraction)
    {
        try
        {
            StringBuffer buffer = new StringBuffer();
            int nextByte = input.read();
            // The extraction character is consumed and not returned. End of stream or a CR before
            // it returns the text so far, or null if there is none. When the extraction character
            // is 13 itself, a CR ends the loop instead, and an empty token comes back as "" rather
            // than null.
            while (nextByte != extraction)
            {
                if (nextByte == -1 || nextByte == 13)
                {
                    if (buffer.length() > 0)
                    {
                        return buffer.toString();
                    }
                    else
                    {
                        return null;
                    }
                }
                
                // Two-byte character: take the second byte shifted up by 64.
                if (nextByte > 194)
                {
                    // For example, bytes 195, 169 give 169 + 64 = 233. A byte of 194 or less is
                    // appended unchanged.
                    nextByte = input.read() + 64;
                }
                
                buffer.append((char)nextByte);
                nextByte = input.read();
            }
            return buffer.toString();
        }
        catch (IOException ee)
        {
            // Read errors are reported as null, which readKeyValue treats as the end of the data.
            ee.printStackTrace();
            return null;
        }
    }

    /**
     * Restore the static variables in this class.
     */
    public static void staticClinitSuperClone()
    {
        // Only re-registers the class. The key fields are not reset here;
        // staticSuperCleaningRoutine clears them.
        CalraRel.classLoaded("k");
    }

    /**
     * Clear the static variables in this class.
     */
    public static void staticSuperCleaningRoutine()
    {
        key0 = 0;
        key1 = 0;
        key2 = 0;
        key3 = 0;
        key4 = 0;
        key5 = 0;
        key6 = 0;
        key7 = 0;
        key8 = 0;
        key9 = 0;
        keyStar = 0;
        keyPound = 0;
        keyUp = 0;
        keyDown = 0;
        keyLeft = 0;
        keyRight = 0;
        keyCentre = 0;
        softLeft = 0;
        softRight = 0;
        softCentre = 0;
    }

}
