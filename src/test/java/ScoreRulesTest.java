/*
 * Checks ScoreStore's ten-row table away from play. It covers who qualifies, where an insert
 * lands, seeding and reloading through the record store, and posting the table to a local HTTP
 * server that merges entries. Each test sets its own names and scores through table(), so none
 * depends on another. The class setup only brings the game to the menu.
 */
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules under the score tables: qualifying, inserting, the record store, the upload. */
public class ScoreRulesTest {

    @BeforeClass
    public static void menu() {
        Phone.toMenu(Phone.BACK);
    }

    /**
     * Row i is named "P" + i so moved entries can be traced; values becomes the score array as
     * given, so callers pass ten scores, highest first.
     */
    private static void table(int... values) {
        ScoreStore.names = new String[10];
        ScoreStore.scores = values;
        for (int i = 0; i < 10; i++) {
            ScoreStore.names[i] = "P" + i;
        }
    }

    @Test
    public void aTieDoesNotDisplaceAndOrderIsKept() {
        table(50, 40, 30, 20, 10, 5, 4, 3, 2, 1);
        // The last score is 1, so a score of 1 only ties: it neither qualifies nor is inserted,
        // while 2 beats it.
        assertFalse(ScoreStore.qualifies(1));
        assertFalse(ScoreStore.insert(1));
        assertTrue(ScoreStore.qualifies(2));
        GameEngine.playerName = "NEW";
        // The new 40 goes after the existing 40 (P1) at index 2, and P9 drops off, so P8 ends
        // last.
        assertTrue(ScoreStore.insert(40));
        assertArrayEquals(new int[] {50, 40, 40, 30, 20, 10, 5, 4, 3, 2}, ScoreStore.scores);
        assertEquals("P1", ScoreStore.names[1]);
        assertEquals("NEW", ScoreStore.names[2]);
        assertEquals("the lowest entry drops out", "P8", ScoreStore.names[9]);
        // 99 beats the top score of 50 and takes row 0.
        assertTrue(ScoreStore.insert(99));
        assertEquals("NEW", ScoreStore.names[0]);
    }

    @Test
    public void emptyStoreSeedsDefaultsAndSavedTablesLoadBack() throws Exception {
        // Empties the stores, the score table's among them.
        String[] stores = RecordStore.listRecordStores();
        // listRecordStores returns null when no store exists, hence the null check; a failed
        // delete is ignored.
        for (int i = 0; stores != null && i < stores.length; i++) {
            try {
                RecordStore.deleteRecordStore(stores[i]);
            } catch (Exception e) {
            }
        }
        // Ones in memory show that load replaced the table rather than keeping it.
        table(1, 1, 1, 1, 1, 1, 1, 1, 1, 1);
        ScoreStore.load();
        for (int i = 0; i < 10; i++) {
            assertEquals("Empty", ScoreStore.names[i]);
            assertEquals(0, ScoreStore.scores[i]);
        }
        table(9, 8, 7, 6, 5, 4, 3, 2, 1, 0);
        ScoreStore.save();
        ScoreStore.names = null;
        ScoreStore.scores = null;
        ScoreStore.load();
        assertArrayEquals(new int[] {9, 8, 7, 6, 5, 4, 3, 2, 1, 0}, ScoreStore.scores);
        assertEquals("P9", ScoreStore.names[9]);
    }

    @Test
    public void submitMergesAtTheServerAndFailsWhenNoneListens() throws Exception {
        // Port 8079 matches baseUrl below; the server keeps its table between posts, so the second
        // submit merges into the first.
        ScoreServer server = new ScoreServer();
        server.start(8079);
        ScoreStore.baseUrl = "http://localhost:8079/scores?game=1";
        table(90, 80, 70, 60, 50, 40, 30, 20, 10, 0);
        assertTrue(ScoreStore.submit());
        assertEquals("P0", ScoreStore.serverNames[0]);
        table(85, 80, 70, 60, 50, 40, 30, 20, 10, 0);
        ScoreStore.names[0] = "Q";
        assertTrue(ScoreStore.submit());
        // Q's 85 lands below P0's 90; P1's 80, sent in both posts, appears once at index 2,
        // followed by 70.
        assertEquals("Q", ScoreStore.serverNames[1]);
        assertEquals(85, ScoreStore.serverScores[1]);
        assertEquals("an entry posted twice is kept once", 80, ScoreStore.serverScores[2]);
        assertEquals(70, ScoreStore.serverScores[3]);
        server.stop();
        // With the server stopped, submit returns false.
        assertFalse(ScoreStore.submit());
    }
}
