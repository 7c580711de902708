/*
 * Starts a score server on port 8077 and seeds it with another phone's row. It then drives the
 * score screens: scrolling the local table in state 5, and uploading through the score menu
 * (states 15 then 16) with the merged global rows read back. Last come switching back to the local
 * table and an upload after the server stops, which ends in state 17 with the failure text.
 */
import static org.junit.Assert.*;

import java.io.DataOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Test;

/** The local table scrolls; uploads go to the score stand-in and come back merged. */
public class OnlineScoresTest {

    /** Another phone's upload of its own table. */
    private static void post(String name, int score) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:8077/scores?game=1&count=10").openConnection();
        c.setDoOutput(true);
        c.setRequestMethod("POST");
        DataOutputStream out = new DataOutputStream(c.getOutputStream());
        // The body holds one row: count 1, then the name and the score.
        out.writeInt(1);
        out.writeUTF(name);
        out.writeInt(score);
        out.close();
        assertEquals(200, c.getResponseCode());
        c.getInputStream().close();
    }

    @Test
    public void localTableUploadGlobalTableAndFailure() throws Exception {
        ScoreServer server = new ScoreServer();
        server.start(8077);
        // CAROL's 800 is on the server before ALICE's upload, so the merged table below puts her
        // first.
        post("CAROL", 800);

        Phone.toMenu(Phone.BACK);
        GameEngine.playerName = "ALICE";
        ScoreStore.insert(500);
        Phone.select(3);
        Phone.expect(5);
        assertEquals("ALICE", ScoreStore.names[0]);
        Phone.pause(200);
        Phone.press(Phone.DOWN);
        assertEquals("all ten rows show on this screen", 0, Phone.get(GameEngine.class, "scoreScroll"));
        // As on a smaller screen, where the last row drawn is row 5:
        Phone.set(GameEngine.class, "scoreMaxRow", 5);
        Phone.press(Phone.DOWN);
        assertEquals(1, Phone.get(GameEngine.class, "scoreScroll"));
        Phone.press(Phone.UP);
        assertEquals(0, Phone.get(GameEngine.class, "scoreScroll"));

        Phone.press(Phone.LEFT_SOFT);
        Phone.expect(15);
        assertEquals(1, Menu2.cursor);
        Phone.press(Phone.OK);
        Phone.expect(16);
        Phone.press(Phone.OK);
        Phone.expect(5);
        assertTrue(GameEngine.globalScores);
        // The merged rows are ordered by score: CAROL's 800 above ALICE's 500.
        assertEquals("CAROL", ScoreStore.serverNames[0]);
        assertEquals(800, ScoreStore.serverScores[0]);
        assertEquals("ALICE", ScoreStore.serverNames[1]);
        assertEquals(500, ScoreStore.serverScores[1]);

        Phone.press(Phone.LEFT_SOFT);
        Phone.expect(15);
        assertEquals("LOCAL SCORES", Menu2.items[0]);
        Phone.press(Phone.OK);
        Phone.expect(5);
        assertFalse(GameEngine.globalScores);

        // With the server stopped, the next upload fails and ends on the failure box, state 17.
        server.stop();
        Phone.press(Phone.LEFT_SOFT);
        Phone.expect(15);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.OK);
        Phone.expect(16);
        Phone.press(Phone.OK);
        Phone.expect(17);
        assertEquals("The upload failed.", TextBox.lines[0].trim());
        Phone.press(Phone.OK);
        Phone.expect(5);
    }
}
