import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.TreeSet;

import javax.imageio.ImageIO;

/**
 * Makes the bitmap font that BitmapFont loads: mainfont.bin (glyph count, two unused bytes,
 * then x, y, width, height, x offset and y offset of each glyph as big-endian shorts),
 * mainfont.alphabet (the glyphs' characters as big-endian UTF-16, one entry more than it
 * maps) and mainfont.png (the glyph sheet). It holds printable ASCII, every character of
 * the texts, and the break marker 130 and soft hyphen 173 as empty glyphs. Run from the project root: java tools/FontMaker.java
 */
public class FontMaker
{
    /** Where the resources go. */
    private static final String OUT = "src/main/resources/";

    /** Pixels a line takes, as MenuController sets it. */
    private static final int LINE_HEIGHT = 13;

    /** Pixels between glyphs on the sheet, so that no glyph's overhang shows in another's box. */
    private static final int GAP = 2;

    /** Width of the glyph sheet. */
    private static final int SHEET_WIDTH = 256;

    /**
     * Make the three font files.
     *
     * @param args an optional path to a TrueType font
     * @throws Exception if a file cannot be read or written
     */
    public static void main(String[] args) throws Exception
    {
        String path = args.length > 0 ? args[0] : "/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf";
        Font font = Font.createFont(Font.TRUETYPE_FONT, new File(path)).deriveFont(10f);
        TreeSet<Character> chars = new TreeSet<Character>();
        for (char c = 33; c < 127; c++)
        {
            chars.add(c);
        }
        chars.add((char) 130);
        chars.add((char) 173);
        for (File texts : new File(OUT).listFiles())
        {
            if (texts.getName().startsWith("texts_"))
            {
                for (char c : new String(Files.readAllBytes(texts.toPath()), StandardCharsets.UTF_8).toCharArray())
                {
                    if (c > 32)
                    {
                        chars.add(c);
                    }
                }
            }
        }
        BufferedImage probe = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
        FontMetrics metrics = probe.createGraphics().getFontMetrics(font);
        int rows = 1;
        int x = 0;
        for (char c : chars)
        {
            int width = metrics.charWidth(c);
            if (x + width > SHEET_WIDTH)
            {
                rows++;
                x = 0;
            }
            x += width + GAP;
        }
        BufferedImage sheet = new BufferedImage(SHEET_WIDTH, rows * (LINE_HEIGHT + GAP), BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = sheet.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setFont(font);
        g.setColor(Color.WHITE);
        DataOutputStream bin = new DataOutputStream(new FileOutputStream(OUT + "mainfont.bin"));
        DataOutputStream alphabet = new DataOutputStream(new FileOutputStream(OUT + "mainfont.alphabet"));
        bin.writeShort(chars.size());
        bin.writeShort(0);
        x = 0;
        int y = 0;
        for (char c : chars)
        {
            int width = c == 130 || c == 173 ? 0 : metrics.charWidth(c);
            if (x + width > SHEET_WIDTH)
            {
                y += LINE_HEIGHT + GAP;
                x = 0;
            }
            if (width > 0)
            {
                g.drawString(String.valueOf(c), x, y + metrics.getAscent());
            }
            int[] glyph = {x, y, width, LINE_HEIGHT, 0, 0};
            for (int value : glyph)
            {
                bin.writeShort(value);
            }
            alphabet.writeChar(c);
            x += width + GAP;
        }
        alphabet.writeChar(0);
        bin.close();
        alphabet.close();
        ImageIO.write(sheet, "png", new File(OUT + "mainfont.png"));
    }
}
