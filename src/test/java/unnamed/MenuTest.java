package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** Menus, text pages and Get More Games, driven by keys through the running MIDlet. */
public class MenuTest
{
    /** Starts at the main menu. */
    @Before
    public void start() throws Exception
    {
        Emulator.startToMain();
    }

    private static int intField(String name)
    {
        return ((Integer) Emulator.field(name)).intValue();
    }

    /** Up and down wrap, the long list scrolls with its arrows, select and back soft key. */
    @Test
    public void menusMoveScrollSelectAndGoBack() throws Exception
    {
        Emulator.press(Emulator.UP);
        assertEquals(6, intField("pageIndex"));
        assertTrue(((Boolean) Emulator.field("canScrollUp")).booleanValue());
        assertFalse(((Boolean) Emulator.field("canScrollDown")).booleanValue());
        Emulator.press(Emulator.DOWN);
        assertEquals(0, intField("pageIndex"));
        assertEquals(0, intField("firstVisibleLine"));
        assertTrue(((Boolean) Emulator.field("canScrollDown")).booleanValue());
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.SOFT_LEFT);
        Emulator.waitMenu(5);
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.waitMenu(4);
    }

    /** Help joins texts 64 and 61 and pages down; about shows the MIDlet's properties. */
    @Test
    public void textPagesShowWrappedTextAndPage() throws Exception
    {
        Emulator.gotoMenu(7);
        assertTrue(Emulator.page("textLines").startsWith("Follow each\nlevel's story\nto its end.\n"));
        Emulator.press(Emulator.DOWN);
        assertTrue(intField("firstVisibleLine") > 0);
        Emulator.press(Emulator.UP);
        assertEquals(0, intField("firstVisibleLine"));
        Emulator.gotoMenu(8);
        assertEquals("CJC\nUnnamed\nVersion 1.0.0\n\nA story game\nin 12 levels.\nThanks for\nplaying!\n",
            Emulator.page("textLines"));
    }

    /** The GMG item shows for GMG-Location Menu; Slideshow with the Static first entry opens 30. */
    @Test
    public void getMoreGamesOpensTheStaticSlideshow() throws Exception
    {
        assertTrue(Emulator.page("pageVisibleLines").indexOf("Get More\nGames") > 0);
        Emulator.press(Emulator.UP);
        Emulator.press(Emulator.UP);
        Emulator.press(Emulator.SELECT);
        Emulator.waitMenu(30);
        Emulator.press(Emulator.RIGHT);
        assertEquals(1, intField("slideIndex"));
        Emulator.press(Emulator.RIGHT);
        Emulator.press(Emulator.RIGHT);
        assertEquals(0, intField("slideIndex"));
        Emulator.press(Emulator.LEFT);
        assertEquals(2, intField("slideIndex"));
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.waitMenu(4);
    }
}
