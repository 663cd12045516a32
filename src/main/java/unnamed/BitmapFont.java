package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import calrarel.CalraRel;

/**
 * <p>Title: BitmapFont class, a proportionally spaced bitmap font.</p>
 * Load in a proportional field of glyphs
 * <pre>
 * glyphs - numberOfChars = 2 bytes, two unused bytes,
 *          for (letter in numberOfChars)
 *          {
 *              x, y, width, height, xoffset,yoffset each 2
 *          }
 * characters - readChars
 * </pre>
 */
public final class BitmapFont
{
    static
    {
        CalraRel.classLoaded("m");
    }

    /** Has the font been loaded? */
    public boolean loaded = false;

    /**
     * Six {@code short}s for each character: source x, source y, width,
     * height, draw x offset and draw y offset.
     */
	private short[] glyphMetrics = null;
	
    /**
     * Character map - the {@code char} that maps into each glyph of the image.
     */
	private char[] charMap = null;

    /** Default character when character not found. */
    private char fallbackChar = '0';

    /** Space character width. */
    private int spaceWidth = 0;

    /** Letter spacing. */
	private int letterSpacing = 0;
	
    /** The number of pixels that a line advances. */
	private int lineHeight = 0;
	
    /** The main image, that can be used with offsets. */
	private Image fontImage = null;

    /** A secondary image, used when drawing in the alternative colour. */
	private Image altFontImage = null;

    /**
     * Create an empty BitmapFont.
     */
    public BitmapFont()
    {
    }

    /**
     * Enable an extra letter spacing of one pixel.
     * @param ls ignored
     */
    public final void setLetterSpacing(int ls)
    {
        letterSpacing = 1;
    }

    /**
     * Get the line height.
     * @return the number of pixels that a newline advances
     */
    public final int getLineHeight()
    {
        return lineHeight;
    }

    /**
     * Set the line height to 13 pixels.
     *
     * @param h ignored
     */
    public final void setLineHeight(int h)
    {
        lineHeight = 13;
    }

    /**
     * Read the character map from a file of Unicode chars.
     *
     * @param fileName the name of the character map file
     * @return 0 on success
     * @throws IOException if the file cannot be read
     */
    private int loadGlyphs(String fileName) throws IOException
    {
        // The stream cannot rewind, so the bytes are counted on one pass and the resource is
        // reopened to read them.
        int numChars = 0;
        InputStream is = CalraRel.getResourceAsStream(this.getClass(),
            fileName, "m");
        DataInputStream dis = new DataInputStream(is);
        while (dis.read() != -1)
        {
            ++numChars;
        }
        dis.close();
        
        is = CalraRel.getResourceAsStream(this.getClass(), fileName, "m");
        dis = new DataInputStream(is);
        // Entries are two-byte big-endian chars, one fewer than the file holds: a 10-byte file
        // gives 4 chars read from its first 8 bytes. A file under 2 bytes makes the length
        // negative and throws NegativeArraySizeException. Entry i names the glyph whose metrics
        // start at glyphMetrics[i * 6].
        charMap = new char[(numChars >> 1) - 1];
        for (int i = 0; i < charMap.length; i++)
        {
            charMap[i] = dis.readChar();
        }
        dis.close();
        return 0;
    }

    /**
     * Load in an image, setting the correct offset.
     *
     * @param glyphName file name to the glyphs file.
     * @param charFileName file name to the character mapping
     * @param letterSprite file name to the graphically encoded font image
     * @param altSprite unused
     * @param ls unused
     * @param lh unused
     * @throws IOException if unable to load image
     * @return 1 if already loaded, otherwise 0
     */
    public final int load(String glyphName, String charFileName,
        String letterSprite, String altSprite, char ls, int lh)
        throws IOException
    {
        // A loaded font is never reread. A later call with other files returns 1 and keeps the
        // first font.
        if (loaded)
        {
            return 1;
        }
        InputStream is = CalraRel.getResourceAsStream(this.getClass(),
            glyphName, "m");
        DataInputStream dis = new DataInputStream(is);
        
        // Read in number of glyphs and skip the two following bytes.
        int numChar = (dis.read() << 8) | dis.read();
        dis.read();
        dis.read();
        // Each value is big-endian: bytes 1, 44 give 300. The cast to short turns values of 32768
        // and above negative. If the stream ends early, read returns -1, so a missing count
        // becomes -1 and the array size -6 throws.
        glyphMetrics = new short[numChar * 6];
        for (int i = 0; i < glyphMetrics.length; i+=6)
        {
            glyphMetrics[i] = (short) ((dis.read() << 8) | dis.read());
            glyphMetrics[i + 1] = (short) ((dis.read() << 8) | dis.read());
            glyphMetrics[i + 2] = (short) ((dis.read() << 8) | dis.read());
            glyphMetrics[i + 3] = (short) ((dis.read() << 8) | dis.read());
            glyphMetrics[i + 4] = (short) ((dis.read() << 8) | dis.read());
            glyphMetrics[i + 5] = (short) ((dis.read() << 8) | dis.read());
        }
        dis.close();
        // Metrics, char map and image are all read before loaded is set. An IOException therefore
        // leaves the font unloaded, and a later load starts again from scratch.
        loadGlyphs(charFileName);
        
        // Done reading in so now can set.
        fontImage = CalraRel.createImage(letterSprite, "m");
        fallbackChar = '.';
        spaceWidth = 8;
        // Overrides any earlier setLetterSpacing call, so that call must come after load.
        letterSpacing = 0;
        loaded = true;
        return 0;
    }
    
    /**
     * Find the glyph index of a character, or of the fallback character.
     * @param ch the character to look up
     * @return the index, or -1 if neither is mapped
     */
    private int indexOf(char ch)
    {
        // An exact match wins over the fallback, and the first match in map order is used. -1
        // comes back only when the fallback character is unmapped too.
        for (int i = 0; i < charMap.length; i++)
        {
            if (charMap[i] == ch)
            {
                return i;
            }
        }
        for (int i = 0; i < charMap.length; i++)
        {
            if (charMap[i] == fallbackChar)
            {
                return i;
            }
        }
        return -1;
    }

    /**
     * Get the horizontal advancement between a character and the previous.
     * @param index mapping index to the character
     * @return the number of pixels travelled
     */
    private int getAdvance(int index)
    {
        // The advance is metric 2, the glyph width; the draw offsets do not change it. index must
        // not be -1, so measuring requires the fallback character to be in the map.
        return glyphMetrics[(index * 6) + 2];
    }

    /**
     * Get the size in pixels that this string takes up when drawn.
     *
     * @param text the {@code String} array of characters to print.
     * @return the width of drawing this text
     */
    public final int measureWidth(String text)
    {
        int width = 0;
        if (text == null)
        {
            return width;
        }
        for (int i = 0; i < text.length(); i++)
        {
            char ch = text.charAt(i);
            
            if (ch == ' ')
            {
                width += spaceWidth + letterSpacing;
                continue;
            }
            
            int index = indexOf(ch);
            // Example: glyph widths 6 and 7 with letterSpacing 1 measure (6 + 1) + (7 + 1) = 15.
            // Spaces add spaceWidth and letterSpacing, as drawString does.
            width += getAdvance(index) + letterSpacing;
        }
        return width;
    }

    /**
     * Draw a string at a particular location.
     *
     * @param gc the graphics context to draw too.
     * @param offsetX where on gc to draw
     * @param offsetY where on gc to draw
     * @param text the text string to print
     * @param altColour use the alternative image if there is one
     */
    public final void drawString(Graphics gc, String text, int offsetX,
        int offsetY, boolean altColour)
    {
        if (gc == null)
        {
            return;
        }
        // setClip replaces the caller's clip, so the clip is saved here and restored after the
        // loop.
        int clipX = gc.getClipX();
        int clipY = gc.getClipY();
        int clipWidth = gc.getClipWidth();
        int clipHeight = gc.getClipHeight();
        // A null gc draws nothing. text must not be null.
        for (int i = 0; i < text.length(); i++)
        {
            char ch = text.charAt(i);
            
            if (ch == ' ')
            {
                offsetX += spaceWidth + letterSpacing;
                continue;
            }
            
            Image drawImage = fontImage;

            if (altColour && altFontImage != null)
            {
                drawImage = altFontImage;
            }
            
            int pos = indexOf(ch);
            if (pos == -1)
            {
                // Character does not exist so skip it.
                continue;
            }
            
            pos = pos * 6;
            int srcX = glyphMetrics[pos]; // x position
            int srcY = glyphMetrics[pos + 1]; // y position
            int glyphWidth = glyphMetrics[pos + 2]; // width
            int glyphHeight = glyphMetrics[pos + 3]; // height
            int dx = glyphMetrics[pos + 4]; // draw x offset
            int dy = glyphMetrics[pos + 5]; // draw y offset
            
            // Clipping to the glyph's box and shifting the whole image by its source position
            // draws one glyph. Example: source (20, 10), offsets (1, 2) and pen (100, 50) give a
            // clip at (101, 52) and the image drawn at (81, 42), which puts source (20, 10) at
            // (101, 52).
            gc.setClip(offsetX + dx, offsetY + dy, glyphWidth, glyphHeight);
            gc.drawImage(drawImage, offsetX - srcX + dx, offsetY - srcY + dy,
                Graphics.TOP | Graphics.LEFT);
            offsetX += glyphWidth + letterSpacing;
        }
        gc.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Abstraction of the drawing method.
     * 
     * @param gc the graphics context to draw on
     * @param offsetX the starting x integer location
     * @param offsetY the starting y integer location
     * @param text the text to print
     * @param highLighted use the alternative image if there is one
     */
    public final void draw(Graphics gc, String text, int offsetX, int offsetY,
        boolean highLighted)
    {
        drawString(gc, text, offsetX, offsetY, highLighted);
    }

    /**
     * Measure the number of pixels that will be taken up by the first
     * characters of an array.
     * 
     * @param text the characters to measure.
     * @param startIndex unused, measuring always starts at 0
     * @param numChars how many characters to include
     * @return the number of pixels that will be used.
     */
    private int measureChars(char[] text, int startIndex, int numChars)
    {
        int width = 0;
        
        // Measures text[0] to text[numChars - 1]. numChars must not exceed text.length.
        for (int i = 0; i < numChars; i++)
        {
            char ch = text[i];
            
            if (ch == ' ')
            {
                width += spaceWidth + letterSpacing;
                continue;
            }
            
            int index = indexOf(ch);
            width += getAdvance(index) + letterSpacing;
        }
        return width;
    }

    /**
     * Split a string into lines that fit a width.
     * When laying out a string we break at spaces unless it is the only break
     * point on that line.
     *
     * @param str is the string to print.
     * @param startingWidth is the maximum line width in pixels.
     * @return the lines to print out.
     */
    public final String[] wrapText(String str, int startingWidth)
    {
        // str must not be null. The result always holds at least one line.
        int len = str.length();
        char[] buffer = str.toCharArray();
        Vector stringBreaks = new Vector(4);
        
        char currentChar = ' ';
        char nextChar = ' ';
        int lineStart = 0;
        // lastSpaceBar is the string index of the last space that fitted, with 0 meaning none on
        // this line. lastCharGap is that space's index in lineStringBuffer. The two differ once
        // earlier lines have been cut off.
        int lastSpaceBar = 0;
        int lastCharGap = 0;
        
        if (buffer.length == 0)
        {
            // If we have been given an empty string we should still print.
            stringBreaks.addElement("");
        }
        else
        {
            // Make a string buffer to store letters in.
            StringBuffer lineStringBuffer = new StringBuffer();
            
            // Crawl along and find breaks.
            for (int i = 0; i < len; i++)
            {
                // Assume we are not adding a break, only do so if we find either a
                // whole line between start and last, or at end of string.
                boolean addScreenBreak = false;
                
                // Set look at characters around the mark (look ahead).
                currentChar = buffer[i];
                nextChar = ' ';
                if (i < len - 1)
                {
                    nextChar = buffer[i + 1];
                }
                
                // A double newline is read as a single break.
                if (currentChar == '\n' && nextChar == '\n')
                {
                    i++;
                }
                
                // Recon "\\n" = "\n"
                if (currentChar == '\\' && nextChar == 'n')
                {
                    // Skips the 'n', so a backslash followed by n in the text acts as a newline.
                    currentChar = '\n';
                    i++;
                }
                
                // Add it to the end of the line, if it is not a break character, then we can continue.
                if (currentChar != '\n')
                {
                    lineStringBuffer.append(currentChar);
                }
                
                // Decide if we should draw.
                if (currentChar == ' '
                    || i == len - 1
                    || currentChar == '\n')
                {
                    // Now measureChars length of string.
                    // Do not include the ' ' as last character when measureChars string.
                    int len2 = lineStringBuffer.length();
                    if (currentChar == ' ')
                    {
                        len2--;
                    }
                    char[] temp = new char[len2];
                    if (len2 != 0)
                    {
                        lineStringBuffer.getChars(0, len2, temp, 0);
                    }
                    int width = measureChars(temp, 0, len2);
                    if (width > startingWidth)
                    {
                        // If there is no ' ' before the marker then we need to split the
                        // string according to the marker.
                        if (lastSpaceBar == 0)
                        {
                            int workingCount = 0;
							int found = 0;
						    
                            // Searches backwards from i for a break marker. workingCount counts
                            // the characters passed after the marker; they are cut from the line
                            // if the text before them fits.
                            for (int x = 0; x < (i - lineStart - lastSpaceBar); x++)
                            {
								// 130 marks a break point, 173 a soft hyphen.
								if ((buffer[(i - x)] == 130) 
									|| (buffer[(i - x)] == 173))
                                {
							    	if (buffer[(i - x)] == 173)
							    	{
										//put in a hyphen and then check that this works.
										char[] hyphenString = new char[1];
										hyphenString[0] = '-';
										int hyphenWidth = measureChars(hyphenString, 0, hyphenString.length);
										// check this will fit on the line.
										if (measureChars(temp, 0,
							    			lineStringBuffer.length() - workingCount)
								    		 <= (startingWidth - hyphenWidth))
										{
									    	// found a break.
									    	lineStringBuffer.delete(lineStringBuffer.length() - workingCount,
								    			lineStringBuffer.length());
							    			lineStringBuffer.append('-');
							    			i = i - x;      //back track to point of last line store
							    			found = 1;
							    			break;
										} 
							    	} 
									else
									{
								    	if (measureChars(temp, 0,
								    		lineStringBuffer.length() - workingCount) <= startingWidth)
										{
									    	lineStringBuffer.delete(lineStringBuffer.length()
					    								- workingCount, lineStringBuffer.length());
									    	i = i - x;	    //back track to point of last line store
										    found = 1;
											break;
										}
									} 
                                }
								else
								{
                                    workingCount++; // increment working counter
                                }
                            }
							if (found == 0)
							{
							    // no hyphen.. measure each character until it finds a break
							    int actualStart = 0; // used to indicate a split on a word
							    // No marker fits, so the word is cut where a measured prefix
							    // passes the width, and i moves back to the cut.
							    for (int pos = lastSpaceBar; pos < lineStringBuffer.length() - lastCharGap + 1; pos++)
							    {
							    	// need to check splits within words.
									if (measureChars(temp, 0, pos) > startingWidth)
								    {
										// delete basically everything up to this point including this char
								    	lineStringBuffer.delete(pos - 1, i - lineStart + 1);
								    	actualStart = lineStart + Math.max(pos - 2, 0); //last character kept on this line
										i = actualStart;
								    }
								}
							}
                        }
                        else
                        {
                            // Break at the last space that fitted.
                            lineStringBuffer.delete(lastCharGap, lineStringBuffer.length());
                            // Example: with room for "the big" but not "the big dog", the last
                            // fitting space is at index 7. The line is cut to "the big" and i
                            // becomes 7, so scanning resumes at "dog".
                            i = lastSpaceBar;
                        }
                        addScreenBreak = true;
                    }
                    else if (i != len - 1 && currentChar != '\n')
                    {
                        // Remember this space as a possible break point.
                        lastSpaceBar = i;
                        // lineStringBuffer ends in the space just appended, so this is that
                        // space's index.
                        lastCharGap = lineStringBuffer.length() - 1;
                    }
                    else
                    {
                        // The line fits and ends at a newline or at the end of the string.
                        addScreenBreak = true;
                    }
                }
                
                if (addScreenBreak)
                {
                    // Add break point.
                    stringBreaks.addElement(lineStringBuffer.toString());
                    
                    // Clean up buffer.
                    lineStringBuffer = new StringBuffer();
                    lastSpaceBar = 0;
					lastCharGap = 0;
                    // i is the last character consumed by this line, so the next line starts after
                    // it.
                    lineStart = i+1;	// increment line start.
                }
            }
        }
        // Copied out so callers get a String array rather than a Vector.
        String[] newBreaks = new String[stringBreaks.size()];
        
        for (int i = 0; i < stringBreaks.size(); i++)
        {
            newBreaks[i] = (String)stringBreaks.elementAt(i);
        }
        return newBreaks;
    }

    /**
     * Restore the static variables in this class.
     */
    public static void staticClinitSuperClone()
    {
        CalraRel.classLoaded("m");
    }

    /**
     * Clear the static variables in this class.
     */
    public static void staticSuperCleaningRoutine()
    {
    }

}
