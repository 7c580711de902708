/*
 * Opens help (row 6, screen 4) and about (row 7, screen 13) from the menu. It checks one line of
 * scrolling and that OK returns with the cursor on the row just left. It then answers the exit
 * question (row 8, screen 21), first with Back and then with OK. After that the loop must end and
 * shutdown must clear the translations.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Help and about scroll and return to their row; exit asks, then quits. */
public class TextScreensTest {

    @Test
    public void helpAboutAndExit() {
        Phone.toMenu(Phone.BACK);

        Phone.select(6);
        Phone.expect(4);
        // firstLine is read first, so the test does not assume help opens at the top.
        int first = (Integer) Phone.get(TextBox.class, "firstLine");
        assertTrue("the help text needs scrolling", TextBox.lineCount > (Integer) Phone.get(TextBox.class, "visibleLines"));
        Phone.press(Phone.DOWN);
        assertEquals(first + 1, Phone.get(TextBox.class, "firstLine"));
        Phone.press(Phone.UP);
        assertEquals(first, Phone.get(TextBox.class, "firstLine"));
        Phone.press(Phone.OK);
        Phone.expect(3);
        assertEquals(6, Menu2.getItemId(Menu2.cursor));

        Phone.select(7);
        Phone.expect(13);
        String text = "";
        for (int i = 0; i < TextBox.lineCount; i++) {
            text += TextBox.lines[i] + "|";
        }
        // The lines are joined with '|', so the version text must sit within one line.
        assertTrue(text, text.contains("Version " + Main.version + " (LOCAL)"));
        Phone.press(Phone.OK);
        Phone.expect(3);
        assertEquals(7, Menu2.getItemId(Menu2.cursor));

        Phone.select(8);
        Phone.expect(21);
        Phone.press(Phone.BACK);
        Phone.expect(3);
        Phone.select(8);
        Phone.expect(21);
        Phone.press(Phone.OK);
        assertTrue("the loop ended through shutdown", Phone.quit());
        assertFalse(Main.running);
        assertNull("shutdown released the texts", GameEngine.translations);
    }
}
