/*
 * Starts a game with sound on and plays level 0, then works the in-game menu opened with the left
 * soft key (26), which has three rows. FIRE on the first row turns sound off and relabels that
 * row, and the third row returns to play (6). Hiding the MIDlet leaves play until OK. The second
 * row leads to 27, where Back returns to the in-game menu and OK ends on the main menu (3).
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The in-game menu, aborting a level, and pausing when the app is hidden. */
public class PauseTest {

    @Test
    public void gameMenuAbortAndPause() {
        Phone.toMenu(Phone.OK);
        Phone.playNewGame();

        Phone.press(Phone.LEFT_SOFT);
        Phone.expect(26);
        assertEquals(3, Menu2.items.length);
        Phone.press(Phone.FIRE);
        assertFalse(Menu.soundOn);
        assertEquals("SOUND OFF", Menu2.items[0]);
        // Two DOWN presses move from the first row to the third.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.expect(6);

        MIDletAccess.pause();
        Phone.expect(25);
        Phone.press(Phone.OK);
        Phone.expect(6);

        Phone.press(Phone.LEFT_SOFT);
        Phone.expect(26);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.expect(27);
        Phone.press(Phone.BACK);
        Phone.expect(26);
        Phone.press(Phone.FIRE);
        Phone.expect(27);
        Phone.press(Phone.OK);
        Phone.expect(3);
        assertEquals("no level was finished", -1, GameEngine.levelIndex);
    }

    /** Hides the MIDlet as the host does. */
    private static final class MIDletAccess {
        static void pause() {
            org.microemu.MIDletBridge.getMIDletAccess().pauseApp();
        }
    }
}
