import static org.junit.Assert.*;

import javax.microedition.media.Player;

import org.junit.Test;

/** Winning the last level (index 21) ends the run on the scores and the ending. */
public class FinishTest {

    @Test
    public void lastLevelEndsOnScoresThenEnding() {
        Phone.toMenu(Phone.OK);
        Phone.playNewGame();
        assertEquals(9, Phone.walkToExit());
        Phone.press(Phone.FIRE);

        // Skip ahead: the next level loaded is the last one, /level21.dat.
        GameEngine.levelIndex = 20;
        // levelIndex is 20 here, so CONTINUE loads index 21.
        Phone.press(Phone.RIGHT_SOFT);
        Phone.expect(8);
        Phone.press(Phone.OK);
        Phone.expect(6);
        assertEquals(9, Phone.walkToExit());
        assertEquals(21, GameEngine.levelIndex);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.LEFT_SOFT);
        assertEquals("no main-menu choice after the last level", 9, GameEngine.screenState);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.expect(5);
        // The run's total enters the table at the top.
        assertEquals(GameEngine.totalScore, ScoreStore.scores[0]);
        Phone.press(Phone.FIRE);
        Phone.expect(24);
        assertEquals("the ending tune", Player.STARTED, Phone.sound().players[11].getState());
        Phone.press(Phone.OK);
        Phone.expect(3);
        // -1 means no run is left, so RESUME is turned off.
        assertEquals(-1, GameEngine.levelIndex);
        assertFalse(((boolean[]) Phone.get(Menu2.class, "enabled"))[0]);
    }
}
