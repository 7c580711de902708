/*
 * Starts the MIDlet and watches for the logo state (1) before the sound question (11), then
 * answers OK to turn sound on. It then checks the nine-row main menu, where RESUME is greyed, and
 * toggles sound twice on the options screen.
 */
import static org.junit.Assert.*;

import javax.microedition.media.Player;

import org.junit.Test;

/** The start-up, the main menu and the sound switch of the options. */
public class TitleTest {

    @Test
    public void logoThenSoundQuestionThenMenuAndOptions() {
        Phone.start();
        boolean logo = false;
        // Polls every 5 ms, much finer than the 50 ms of expect(), so a short logo state is not
        // missed; gives up after 1500 polls.
        for (int i = 0; i < 1500 && GameEngine.screenState != 11; i++) {
            logo |= GameEngine.screenState == 1;
            Phone.pause(5);
        }
        assertTrue("the logo animation plays", logo);
        Phone.expect(11);
        Phone.press(Phone.OK);
        Phone.expect(3);
        assertTrue(Menu.soundOn);
        Player theme = Phone.sound().players[0];
        assertEquals(Player.STARTED, theme.getState());

        assertEquals(9, Menu2.items.length);
        boolean[] enabled = (boolean[]) Phone.get(Menu2.class, "enabled");
        assertFalse("RESUME is greyed without a run", enabled[0]);
        assertEquals(1, Menu2.getItemId(Menu2.cursor));
        // The cursor starts on NEW_GAME (id 1); UP skips greyed RESUME and lands on the last row,
        // id 8.
        Phone.press(Phone.UP);
        assertEquals("up skips the greyed RESUME", 8, Menu2.getItemId(Menu2.cursor));
        Phone.press(Phone.DOWN);
        assertEquals(1, Menu2.getItemId(Menu2.cursor));

        Phone.select(4);
        Phone.expect(23);
        assertEquals("SOUND ON", Menu2.items[0]);
        Phone.press(Phone.OK);
        assertFalse(Menu.soundOn);
        assertEquals("SOUND OFF", Menu2.items[0]);
        assertTrue(theme.getState() != Player.STARTED);
        // FIRE toggles the row just as OK did, turning sound and the theme back on.
        Phone.press(Phone.FIRE);
        assertTrue(Menu.soundOn);
        assertEquals(Player.STARTED, theme.getState());
        // DOWN then OK leaves the options screen for the menu.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.OK);
        Phone.expect(3);
        assertEquals(9, Menu2.items.length);
    }
}
