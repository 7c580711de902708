/*
 * Plays level 0 at the second difficulty with file-backed record stores under a fresh home
 * directory, finishes it and plants distinct values in the carried run fields. It then exits
 * through the menu. Next it wipes those fields in memory and restarts the MIDlet. Every later
 * assertion can pass only if the run, name, difficulty, totals and score table are read back from
 * the stores.
 */
import static org.junit.Assert.*;

import java.io.File;

import org.junit.Test;

/** EXIT saves the run and the scores; a restart offers RESUME and keeps them. */
public class ResumeTest {

    /**
     * --rms file keeps the record stores on disk, unlike the in-memory stores of Phone.start(), so
     * they outlast the first MIDlet.
     */
    private static final String[] FILE_STORES = {"--rms", "file", "--appclassloader", "system", "Main"};

    /**
     * Names of GameEngine static fields set and read by reflection; their order pairs them with
     * the carried array below.
     */
    private static final String[] CARRIED = {"savedEnemyScore", "savedEnemiesKilled", "savedHostsLost", "savedMinesScore", "savedMeleeBonus",
        "savedEnemyTotal", "savedHostTotal", "savedHostsSaved", "savedMinesTotal", "playerHealth", "savedKeys", "savedWeapon", "savedSpecialWeapon"};

    private static void setCarried(int[] values) {
        for (int i = 0; i < CARRIED.length; i++) {
            Phone.set(GameEngine.class, CARRIED[i], values[i]);
        }
    }

    @Test
    public void exitAndRestartKeepRunNameSettingsAndScores() {
        // A directory named by nanoTime is new each run, so no earlier stores exist there;
        // user.home points at it before the host starts.
        File home = new File("target/home-" + System.nanoTime());
        home.mkdirs();
        System.setProperty("user.home", home.getAbsolutePath());

        Phone.start(FILE_STORES);
        Phone.expect(11);
        Phone.press(Phone.BACK);
        Phone.expect(3);
        Phone.select(1);
        Phone.expect(20);
        // DOWN picks the second difficulty, which is later read back as difficulty 1.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.OK);
        Phone.expect(14);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.OK);
        Phone.expect(8);
        // The name is read after the name screen rather than assumed, because FIRE may have
        // changed it.
        String name = GameEngine.playerName;
        Phone.press(Phone.OK);
        Phone.closeDialogs();
        // Walking down reaches the exit and leads to screen 9, and the finished level's total
        // already heads the score table.
        assertEquals(9, Phone.walkToExit());
        int total = GameEngine.totalScore;
        assertEquals(total, ScoreStore.scores[0]);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.LEFT_SOFT);
        Phone.expect(3);
        // The run record holds the carried stats too; give each field its own value.
        int[] carried = {1234, 3, 4, 5, 6789, 7, 8, 9, 10, 55, 11, 5, 2};
        setCarried(carried);
        GameEngine.savedSpecialVisible = true;
        GameEngine.levelWon = true;
        GameEngine.savedAmmo = new int[] {1, 2, 300};
        // Row 8 opens the exit question (21), and OK there ends the loop, which quit() waits up to
        // 100 polls of 50 ms for.
        Phone.select(8);
        Phone.expect(21);
        Phone.press(Phone.OK);
        assertTrue(Phone.quit());

        // Forget the run in memory; the restart must read it back from the record stores.
        GameEngine.levelIndex = -1;
        GameEngine.playerName = "";
        GameEngine.totalScore = 0;
        GameEngine.difficulty = 0;
        ScoreStore.names = null;
        ScoreStore.scores = null;
        // An all-zero array clears every carried field, so the checks below cannot pass on
        // leftover values.
        setCarried(new int[carried.length]);
        GameEngine.savedSpecialVisible = false;
        GameEngine.levelWon = false;
        GameEngine.savedAmmo = new int[0];

        Phone.start(FILE_STORES);
        Phone.expect(11);
        Phone.press(Phone.BACK);
        Phone.expect(3);
        // levelIndex was -1 before the restart, so 0 here, with RESUME enabled, shows the run was
        // found.
        assertEquals(0, GameEngine.levelIndex);
        assertEquals(name, GameEngine.playerName);
        assertEquals(total, GameEngine.totalScore);
        assertEquals(1, GameEngine.difficulty);
        assertTrue(((boolean[]) Phone.get(Menu2.class, "enabled"))[0]);
        for (int i = 0; i < CARRIED.length; i++) {
            assertEquals(CARRIED[i], carried[i], Phone.get(GameEngine.class, CARRIED[i]));
        }
        assertTrue(GameEngine.savedSpecialVisible);
        assertTrue(GameEngine.levelWon);
        assertArrayEquals(new int[] {1, 2, 300}, GameEngine.savedAmmo);

        // Row 3 opens the scores screen (5); names and scores were nulled above, so they must come
        // from the store.
        Phone.select(3);
        Phone.expect(5);
        assertEquals(name, ScoreStore.names[0]);
        assertEquals(total, ScoreStore.scores[0]);
        Phone.press(Phone.FIRE);
        Phone.expect(3);

        // RESUME (row 0) goes straight to READY (8) of the saved level, and play starts with the
        // saved total.
        Phone.select(0);
        Phone.expect(8);
        assertEquals(0, GameEngine.levelIndex);
        Phone.press(Phone.OK);
        Phone.expect(6);
        assertEquals(total, GameEngine.totalScore);
    }
}
