import static org.junit.Assert.*;

import org.junit.Test;

/** Jobs 6 and 10 in play: a two-part level, the result table, CONTINUE, MAINMENU and RESUME. */
public class LevelEndTest {

    @Test
    public void twoPartLevelThenResultsContinueMainMenuAndResume() {
        Phone.toMenu(Phone.BACK);
        Phone.select(1);
        Phone.expect(20);
        Phone.press(Phone.UP);
        Phone.press(Phone.OK);
        Phone.expect(14);
        assertEquals("IMPOSSIBLE carries the health as it is", 2, GameEngine.gameMode);
        Phone.press(Phone.OK);
        Phone.expect(8);
        Phone.press(Phone.OK);
        Phone.closeDialogs();

        // Shoot the enemy, get hurt on the way down, then take the exit of the first part.
        CollisionTile player = LevelEngine.findObject(0);
        Phone.hold(Phone.FIRE, 2500);
        for (int i = 0; i < 60 && LevelEngine.statusObject.getAttr(0) == 0; i++) {
            Phone.pause(50);
        }
        assertEquals(1, LevelEngine.statusObject.getAttr(0));
        player.set(0, 70);
        int ammo = player.getAttr(54);
        Phone.walkToExit();

        // The second part follows at once, with the tallies and the loadout carried over.
        Phone.expect(6);
        assertEquals(0, GameEngine.levelIndex);
        assertEquals(1, GameEngine.levelsPassed);
        player = LevelEngine.findObject(0);
        assertEquals(70, player.getAttr(0));
        assertEquals(ammo, player.getAttr(54));
        assertEquals(1, LevelEngine.statusObject.getAttr(0));
        assertEquals("enemies of both parts", 2, LevelEngine.statusObject.getAttr(9));
        assertEquals(100, LevelEngine.statusObject.getAttr(1));

        assertEquals(9, Phone.walkToExit());
        assertEquals(1, GameEngine.levelIndex);
        assertFalse(GameEngine.rowsFinished);
        String[] labels = new String[GameEngine.summaryCount];
        System.arraycopy(GameEngine.summaryLabels, 0, labels, 0, labels.length);
        assertEquals("ENEMIES", labels[0]);
        assertEquals(1, GameEngine.summaryValues[0]);
        assertEquals(2, GameEngine.summaryTotals[0]);
        assertEquals("TOTAL SCORE", labels[labels.length - 1]);
        assertEquals(GameEngine.levelNumber, GameEngine.summaryValues[labels.length - 1]);
        assertTrue(GameEngine.levelNumber > 0);
        Phone.pause(200);
        assertTrue("the rows count up", GameEngine.selectedRow > 0 || GameEngine.rowScroll > 0);
        Phone.press(Phone.DOWN);
        assertTrue("any key shows all rows", GameEngine.rowsFinished);
        assertEquals(GameEngine.summaryCount - 1, GameEngine.selectedRow);

        int total = GameEngine.levelNumber;
        Phone.press(Phone.RIGHT_SOFT);
        Phone.expect(8);
        assertEquals(0, GameEngine.levelsPassed);
        assertEquals(total, GameEngine.levelNumber);
        Phone.press(Phone.OK);
        assertEquals(9, Phone.walkToExit());
        assertEquals(2, GameEngine.levelIndex);
        assertTrue(GameEngine.levelNumber > total);

        Phone.press(Phone.FIRE);
        Phone.press(Phone.LEFT_SOFT);
        Phone.expect(3);
        boolean[] enabled = (boolean[]) Phone.get(Menu2.class, "enabled");
        assertTrue("RESUME is on with a run", enabled[0]);
        assertEquals(0, Menu2.getItemId(Menu2.cursor));
        Phone.press(Phone.OK);
        Phone.expect(8);
        assertEquals(2, GameEngine.levelIndex);
        Phone.press(Phone.OK);
        Phone.expect(6);
    }
}
