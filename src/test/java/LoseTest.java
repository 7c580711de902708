import static org.junit.Assert.*;

import org.junit.Test;

/** Game over, the score table on a new high score, and the replay question. */
public class LoseTest {

    @Test
    public void gameOverReplayAndHighScore() {
        Phone.toMenu(Phone.BACK);
        Phone.playNewGame();

        // A first loss with no score yet: the table is skipped, OK replays the level.
        Phone.walkIntoEnemy();
        // levelResult 2 is the loss.
        assertEquals(2, GameEngine.levelResult);
        Phone.pause(500);
        assertEquals("the game-over particles stay on screen: the camera stays put", 0, TileMap.cameraX);
        assertEquals("GAME OVER", GameEngine.translations.getString("GAME_OVER"));
        Phone.press(Phone.FIRE);
        // With no score yet, one FIRE finishes the count-up at once.
        assertTrue(GameEngine.rowsFinished);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.expect(31);
        Phone.press(Phone.OK);
        Phone.expect(8);
        // -1 again, so the replay loads level 0 afresh.
        assertEquals(-1, GameEngine.levelIndex);
        Phone.press(Phone.OK);
        Phone.closeDialogs();
        assertEquals("the level starts afresh", 100, LevelEngine.findObject(0).getAttr(0));

        // Finish the level, then lose the next one: the score enters the table first.
        assertEquals(9, Phone.walkToExit());
        int total = GameEngine.totalScore;
        assertTrue(total > 0);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.expect(8);
        Phone.press(Phone.OK);
        Phone.expect(6);
        Phone.walkIntoEnemy();
        // Losing adds nothing, so the total is still the first level's.
        assertEquals(total, GameEngine.totalScore);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.expect(5);
        // Only now, with a score, does the table (state 5) appear, headed by this name.
        assertEquals(GameEngine.playerName, ScoreStore.names[0]);
        assertEquals(total, ScoreStore.scores[0]);
        Phone.press(Phone.FIRE);
        Phone.expect(31);
        // BACK at the replay question returns to the menu.
        Phone.press(Phone.BACK);
        Phone.expect(3);
    }
}
