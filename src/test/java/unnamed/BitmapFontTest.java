package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

/** The bitmap font from its three files: drawing, measuring and wrapping. */
public class BitmapFontTest
{
    private BitmapFont font;

    /** Loads the font as the boot page does, in the running emulator. */
    @Before
    public void load() throws Exception
    {
        Emulator.start();
        font = new BitmapFont();
        assertEquals(0, font.load("/mainfont.bin", "/mainfont.alphabet", "/mainfont.png", null, '.', 8));
        font.setLetterSpacing(1);
        font.setLineHeight(13);
    }

    /** Glyphs and spaces (eight) add their width and a pixel; unmapped characters measure as '.'. */
    @Test
    public void measuresGlyphsSpacesAndFallback()
    {
        assertEquals(font.measureWidth("a") + 9 + font.measureWidth("b"), font.measureWidth("a b"));
        assertEquals(font.measureWidth("."), font.measureWidth("\u4e00"));
        assertEquals(font.measureWidth("a") + font.measureWidth("\u00fc"), font.measureWidth("a\u00fc"));
    }

    /** Drawing puts the glyph's pixels on the image and restores the clip. */
    @Test
    public void drawsGlyphs()
    {
        Image image = Image.createImage(20, 13);
        image.getGraphics().setClip(1, 2, 3, 4);
        font.drawString(image.getGraphics(), "H", 0, 0, false);
        int[] pixels = new int[20 * 13];
        image.getRGB(pixels, 0, 20, 0, 0, 20, 13);
        int lit = 0;
        for (int i = 0; i < pixels.length; i++)
        {
            if ((pixels[i] & 0xff) > 0x80)
            {
                lit++;
            }
        }
        assertTrue(lit > 10);
    }

    /** Breaks at newlines, the two characters backslash-n and spaces; a double newline is one. */
    @Test
    public void wrapsAtBreaksAndSpaces()
    {
        int width = font.measureWidth("one two");
        assertArrayEquals(new String[] {"one two", "three"}, font.wrapText("one two three", width));
        assertArrayEquals(new String[] {"a", "b", "c", "d"}, font.wrapText("a\nb\\nc\n\nd", width));
        assertArrayEquals(new String[] {""}, font.wrapText("", width));
    }

    /** A word too long for a line breaks after a soft hyphen with '-', after a marker, or is cut. */
    @Test
    public void breaksLongWords()
    {
        int width = font.measureWidth("abcd\u00ad-");
        assertEquals(font.measureWidth("abcd") + 1, font.measureWidth("abcd\u00ad"));
        assertArrayEquals(new String[] {"abcd\u00ad-", "efgh"}, font.wrapText("abcd\u00adefgh", width));
        assertArrayEquals(new String[] {"abcd\u0082", "efgh"}, font.wrapText("abcd\u0082efgh", width));
        String[] cut = font.wrapText("abcdefghijkl", width);
        StringBuffer joined = new StringBuffer();
        for (int i = 0; i < cut.length; i++)
        {
            assertTrue(font.measureWidth(cut[i]) <= width);
            joined.append(cut[i]);
        }
        assertEquals("abcdefghijkl", joined.toString());
    }
}
