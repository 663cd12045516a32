import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Compiles the menu source into Menus.bin: a u16 menu count, then per menu a u16 word count
 * and its words as big-endian ints. Source lines: "def NAME value", "block NAME" ... "end"
 * (a line naming the block alone inserts its lines), "menu N" (menus left out are empty),
 * and lines of words. A word is terms joined by '|' (or); a term "a:b" is a in the high half
 * and b in the low half; names and numbers (decimal or 0x hex) are the atoms; '#' starts a
 * comment. Run from the project root: java tools/MenuCompiler.java
 */
public class MenuCompiler
{
    /** The names defined so far. */
    private static Map<String, Integer> names = new HashMap<String, Integer>();

    /**
     * Compile src/main/menus/menus.txt into src/main/resources/unnamed/Menus.bin.
     *
     * @param args unused
     * @throws Exception if a file cannot be read or written, or a name is unknown
     */
    public static void main(String[] args) throws Exception
    {
        Map<String, List<String>> blocks = new HashMap<String, List<String>>();
        List<List<Integer>> menus = new ArrayList<List<Integer>>();
        List<String> block = null;
        List<Integer> menu = null;
        List<String> lines = new ArrayList<String>(Files.readAllLines(Paths.get("src/main/menus/menus.txt")));
        for (int i = 0; i < lines.size(); i++)
        {
            String line = lines.get(i).replaceAll("#.*", "").trim();
            String[] words = line.split("\\s+");
            if (line.isEmpty())
            {
                continue;
            }
            if (block != null)
            {
                if (line.equals("end"))
                {
                    block = null;
                }
                else
                {
                    block.add(line);
                }
            }
            else if (words[0].equals("block"))
            {
                block = new ArrayList<String>();
                blocks.put(words[1], block);
            }
            else if (words[0].equals("def"))
            {
                names.put(words[1], word(words[2]));
            }
            else if (words[0].equals("menu"))
            {
                int id = word(words[1]);
                while (menus.size() <= id)
                {
                    menus.add(new ArrayList<Integer>());
                }
                menu = menus.get(id);
            }
            else if (words.length == 1 && blocks.containsKey(words[0]))
            {
                lines.addAll(i + 1, blocks.get(words[0]));
            }
            else
            {
                for (String w : words)
                {
                    menu.add(word(w));
                }
            }
        }
        DataOutputStream out = new DataOutputStream(new FileOutputStream("src/main/resources/unnamed/Menus.bin"));
        out.writeShort(menus.size());
        for (List<Integer> script : menus)
        {
            out.writeShort(script.size());
            for (int w : script)
            {
                out.writeInt(w);
            }
        }
        out.close();
    }

    /**
     * Evaluate a word.
     *
     * @param text the word
     * @return its value
     */
    private static int word(String text)
    {
        int value = 0;
        for (String term : text.split("\\|"))
        {
            int colon = term.indexOf(':');
            if (colon > 0)
            {
                value |= atom(term.substring(0, colon)) << 16 | atom(term.substring(colon + 1)) & 0xffff;
            }
            else
            {
                value |= atom(term);
            }
        }
        return value;
    }

    /**
     * Evaluate a name or a number.
     *
     * @param text the atom
     * @return its value
     */
    private static int atom(String text)
    {
        if (names.containsKey(text))
        {
            return names.get(text);
        }
        return Long.decode(text).intValue();
    }
}
