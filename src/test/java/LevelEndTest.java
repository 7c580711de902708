import static org.junit.Assert.*;

import org.junit.Test;

/** The result table, MAINMENU, RESUME, a two-part level, CONTINUE and aborting a part. */
public class LevelEndTest {

    /** The number the READY screen and the result table show as LEVEL for a level file. */
    private static int shownLevel(int file) {
        return (Integer) Phone.call(GameEngine.class, "levelNumberFor", new Class<?>[] {int.class}, file);
    }

    @Test
    public void resultsResumeTwoPartLevelContinueAndAbort() {
        Phone.toMenu(Phone.BACK);
        Phone.select(1);
        Phone.expect(20);
        Phone.press(Phone.UP);
        Phone.press(Phone.OK);
        Phone.expect(14);
        assertEquals("IMPOSSIBLE carries the health as it is", 2, GameEngine.difficulty);
        Phone.press(Phone.OK);
        Phone.expect(8);
        Phone.press(Phone.OK);
        Phone.closeDialogs();

        // Level 1 has one part: its exit gives the result table.
        assertEquals(9, Phone.walkToExit());
        assertEquals(0, GameEngine.levelIndex);
        assertEquals(1, shownLevel(GameEngine.levelIndex));
        Phone.press(Phone.FIRE);
        Phone.press(Phone.LEFT_SOFT);
        Phone.expect(3);
        boolean[] enabled = (boolean[]) Phone.get(Menu2.class, "enabled");
        assertTrue("RESUME is on with a run", enabled[0]);
        assertEquals(0, Menu2.getItemId(Menu2.cursor));

        // Resume the run at /level3.dat, the first part of level 4.
        GameEngine.levelIndex = 2;
        // OK on RESUME leads to READY, state 8.
        Phone.press(Phone.OK);
        Phone.expect(8);
        // READY shows the level about to load. Index 3 is shown as 4.
        assertEquals(4, shownLevel(GameEngine.levelIndex + 1));
        Phone.press(Phone.OK);
        Phone.expect(6);

        // Shoot the enemy, get hurt on the way down, then take the exit of the first part.
        CollisionTile player = LevelEngine.findObject(0);
        Phone.hold(Phone.FIRE, 2500);
        // Waits up to 60 × 50 ms = 3 s for the shot enemy to show in the status.
        for (int i = 0; i < 60 && LevelEngine.statusObject.getAttr(0) == 0; i++) {
            Phone.pause(50);
        }
        assertEquals(1, LevelEngine.statusObject.getAttr(0));
        // Attribute 0 drops to 70 here and must come through into the second part. It is 100 at a
        // fresh start.
        player.set(0, 70);
        int ammo = player.getAttr(54);
        Phone.walkToExit();

        // The second part follows at once, with the tallies and the loadout carried over.
        Phone.expect(6);
        assertEquals(3, GameEngine.levelIndex);
        assertEquals(1, GameEngine.levelsPassed);
        player = LevelEngine.findObject(0);
        assertEquals(70, player.getAttr(0));
        assertEquals(ammo, player.getAttr(54));
        assertEquals(1, LevelEngine.statusObject.getAttr(0));
        // One enemy in each part, so 2 in all, and one of them was shot.
        assertEquals("enemies of both parts", 2, LevelEngine.statusObject.getAttr(9));
        assertEquals(100, LevelEngine.statusObject.getAttr(1));

        assertEquals(9, Phone.walkToExit());
        assertEquals(4, GameEngine.levelIndex);
        // Index 4 is still shown as 4, like index 3 before it.
        assertEquals("both parts are one level", 4, shownLevel(GameEngine.levelIndex));
        String[] labels = new String[GameEngine.summaryCount];
        System.arraycopy(GameEngine.summaryLabels, 0, labels, 0, labels.length);
        assertEquals("ENEMIES", labels[0]);
        assertEquals(1, GameEngine.summaryValues[0]);
        assertEquals(2, GameEngine.summaryTotals[0]);
        assertEquals("TOTAL SCORE", labels[labels.length - 1]);
        assertEquals(GameEngine.totalScore, GameEngine.summaryValues[labels.length - 1]);
        assertTrue(GameEngine.totalScore > 0);

        // The walk to the exit may still hold DOWN on the table's first frame, which skips the count-up.
        // Start the count over (rowsFinished last) so that the key below is what shows all rows.
        GameEngine.selectedRow = 0;
        GameEngine.shownValue = 0;
        GameEngine.rowsFinished = false;
        Phone.press(Phone.DOWN);
        assertTrue("any key shows all rows", GameEngine.rowsFinished);
        assertEquals(GameEngine.summaryCount - 1, GameEngine.selectedRow);

        // CONTINUE, skipping ahead to /level7.dat, the first of the parts of level 7.
        int total = GameEngine.totalScore;
        // Set while the result table is up, so CONTINUE loads index 7. CONTINUE keeps the total
        // score and clears levelsPassed.
        GameEngine.levelIndex = 6;
        Phone.press(Phone.RIGHT_SOFT);
        Phone.expect(8);
        assertEquals(0, GameEngine.levelsPassed);
        assertEquals(total, GameEngine.totalScore);
        Phone.press(Phone.OK);
        Phone.expect(6);
        Phone.walkToExit();
        Phone.expect(6);
        assertEquals(7, GameEngine.levelIndex);
        assertEquals(7, shownLevel(GameEngine.levelIndex + 1));

        // Aborting a later part on IMPOSSIBLE goes back to the first part.
        Phone.press(Phone.LEFT_SOFT);
        // In play LEFT_SOFT opens state 26. DOWN and FIRE lead to state 27, and OK there ends in
        // the menu.
        Phone.expect(26);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.expect(27);
        Phone.press(Phone.OK);
        Phone.expect(3);
        // Back at index 6, the first part of the level, with levelsPassed cleared.
        assertEquals(6, GameEngine.levelIndex);
        assertEquals(0, GameEngine.levelsPassed);
        Phone.select(0);
        Phone.expect(8);
        // Still index 6, so the aborted level is played again from its first part.
        assertEquals(6, GameEngine.levelIndex);
        Phone.press(Phone.OK);
        Phone.expect(6);
    }
}
