/*
 * Answers Back at the sound question and checks that sound is off wherever it shows: the flag, the
 * theme player not started, the translated label, and the first row of the options screen (23,
 * opened from row 4).
 */
import static org.junit.Assert.*;

import javax.microedition.media.Player;

import org.junit.Test;

/** Back at the sound question leaves the sound off. */
public class SilentStartTest {

    @Test
    public void backLeavesSoundOff() {
        Phone.toMenu(Phone.BACK);
        assertFalse(Menu.soundOn);
        assertTrue(Phone.sound().players[0].getState() != Player.STARTED);
        assertEquals("SOUND OFF", GameEngine.translations.getString("SOUND_OFF"));
        Phone.select(4);
        Phone.expect(23);
        assertEquals("SOUND OFF", Menu2.items[0]);
    }
}
