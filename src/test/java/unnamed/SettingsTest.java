package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Test;

/** Language, music, volume, sound, the music prompt and the settings kept in the record store. */
public class SettingsTest
{
    private static void select(int item) throws Exception
    {
        while (((Integer) Emulator.field("pageIndex")).intValue() != item)
        {
            Emulator.press(Emulator.DOWN);
        }
        Emulator.press(Emulator.SELECT);
    }

    /** Cycling the language switches every text at once and holds after a restart. */
    @Test
    public void languageSwitchesEveryTextAndIsKept() throws Exception
    {
        Emulator.startToMain();
        Emulator.gotoMenu(5);
        select(3);
        Emulator.waitMenu(5);
        assertEquals("de", GameCanvas.getLanguageCode());
        assertTrue(Emulator.page("pageVisibleLines").startsWith("Musik: aus\nLautstärke:\naus\n"));
        Emulator.start();
        assertTrue(Emulator.page("messageLines").startsWith("Musik ist aus."));
        Emulator.gotoMenu(6);
        select(0);
        Emulator.waitMenu(5);
        assertEquals("Play", Emulator.canvas().texts[4]);
    }

    /** Music on plays the theme, the volume page cycles 0 to 5, stop music and sound off. */
    @Test
    public void musicVolumeAndSound() throws Exception
    {
        Emulator.startToMain();
        Emulator.gotoMenu(5);
        select(0);
        Emulator.waitMenu(20);
        select(0);
        Emulator.waitMenu(5);
        assertTrue(GameCanvas.musicEnabled);
        assertEquals(Player.STARTED, ((Player) Emulator.field("musicPlayer")).getState());
        assertTrue(Emulator.page("pageVisibleLines").startsWith("Music: on\nVolume: 80%\n"));
        select(1);
        Emulator.waitMenu(18);
        Emulator.press(Emulator.SELECT);
        Emulator.press(Emulator.SELECT);
        assertNull(Emulator.field("musicPlayer"));
        Emulator.press(Emulator.SELECT);
        Emulator.press(Emulator.SELECT);
        Emulator.waitPage("messageLines", "Volume: 40%");
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.waitMenu(5);
        assertEquals(2, GameCanvas.volume);
        assertEquals(Player.STARTED, ((Player) Emulator.field("musicPlayer")).getState());
        select(5);
        assertNull(Emulator.field("musicPlayer"));
        select(2);
        assertFalse(GameCanvas.soundEnabled);
        Emulator.waitPage("pageVisibleLines", "Sound: off");
        select(0);
        Emulator.waitMenu(20);
        select(1);
        Emulator.waitMenu(5);
        assertFalse(GameCanvas.musicEnabled);
    }

    /** The prompt counts the seconds down and, timed out, goes on to the main menu. */
    @Test
    public void musicPromptCountsDownAndTimesOut() throws Exception
    {
        Emulator.start();
        final String[] params = (String[]) Emulator.field("textParams");
        assertEquals("5", params[1]);
        Emulator.waitFor(new Emulator.Condition()
        {
            public boolean holds()
            {
                return Emulator.page("messageLines").endsWith(" 1\nsecond.\n") && "second".equals(params[2]);
            }
        });
        Emulator.waitMenu(4);
    }

    /** Answering yes turns the music on, and it is on at the next start. */
    @Test
    public void musicAnswerIsKeptForTheNextStart() throws Exception
    {
        Emulator.start();
        Emulator.press(Emulator.SELECT);
        Emulator.waitMenu(4);
        assertTrue(GameCanvas.musicEnabled);
        Emulator.start();
        assertTrue(GameCanvas.musicEnabled);
        assertTrue(Emulator.page("messageLines").startsWith("Music is on."));
        Emulator.answerNo();
        assertFalse(GameCanvas.musicEnabled);
    }
}
