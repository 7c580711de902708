/*
 * Checks the text rules directly on their classes once the game is at its menu. These cover
 * ResourceStore reading a file of writeUTF records as key: value pairs, ResourceStore.split, and
 * TextBox.wrapText with its scrolling. The translations file is written into the test class path
 * root, so the store opens it as the resource /rules_translate.
 */
import static org.junit.Assert.*;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules under the menus: the translations file, text wrapping and scrolling. */
public class TextRulesTest {

    @BeforeClass
    public static void menu() {
        // The menu screen draws no text box, so the tests below own TextBox.
        Phone.toMenu(Phone.BACK);
    }

    @Test
    public void translationsParseKeyColonValue() throws Exception {
        File file = new File(new File(TextRulesTest.class.getResource("/").toURI()), "rules_translate");
        DataOutputStream out = new DataOutputStream(new FileOutputStream(file));
        // One record per parse case: the last duplicate wins, a value keeps its own colons,
        // 'EMPTY: ' and 'SHORT:x' give empty strings, and a record without a colon reads like a
        // missing key.
        String[] records = {"A: 1", "URL: http://x/y", "EMPTY: ", "NOCOLON", "SHORT:x", "A: 2", "N: -6"};
        for (String record : records) {
            out.writeUTF(record);
        }
        out.close();
        ResourceStore store = new ResourceStore("/rules_translate", true);
        assertEquals("the last of two records wins", "2", store.getString("A"));
        assertEquals("http://x/y", store.getString("URL"));
        assertEquals("", store.getString("EMPTY"));
        assertEquals("", store.getString("SHORT"));
        assertEquals("a missing key gives the key", "MISSING", store.getString("MISSING"));
        assertEquals("NOCOLON", store.getString("NOCOLON"));
        assertEquals(2, store.getInt("A", 5));
        assertEquals(-6, store.getInt("N", 5));
        // getInt falls back to its default both for a missing key and for a value that does not
        // parse as a number.
        assertEquals("not a number", 5, store.getInt("URL", 5));
        assertEquals(7, store.getInt("MISSING", 7));
    }

    @Test
    public void splitKeepsEmptyChunks() {
        // Adjacent separators give an empty chunk and a lone separator gives two; in each case
        // here the count is the separators plus one.
        assertArrayEquals(new String[] {"a", "b", "", "c"}, ResourceStore.split("a,b,,c", ','));
        assertArrayEquals(new String[] {"", ""}, ResourceStore.split("|", '|'));
        assertArrayEquals(new String[] {"abc"}, ResourceStore.split("abc", '|'));
    }

    @Test
    public void wrapBreaksAtWidthAndCaretAndScrolls() {
        int h = BitmapFont.getFontHeight();
        // The box is 80 px wide and three font heights tall; the caret in SEVEN^EIGHT forces a
        // break before EIGHT.
        TextBox.wrapText(0, 0, 80, h * 3, "ONE TWO THREE FOUR FIVE SIX SEVEN^EIGHT", true, false);
        int visible = (Integer) Phone.get(TextBox.class, "visibleLines");
        // Each line takes h + 3 px; for example h = 8 gives 24 / 11 = 2 visible lines.
        assertEquals("a line takes the font height and 3 px", h * 3 / (h + 3), visible);
        assertTrue(TextBox.lineCount > visible);
        for (int i = 0; i < TextBox.lineCount; i++) {
            assertTrue(TextBox.lines[i], BitmapFont.getTextWidth(TextBox.lines[i]) <= 80);
        }
        assertEquals("a caret breaks the line", "EIGHT", TextBox.lines[TextBox.lineCount - 1].trim());
        String all = "";
        for (int i = 0; i < TextBox.lineCount; i++) {
            all += TextBox.lines[i].trim() + " ";
        }
        // Hyphens become spaces and runs of spaces collapse, so a word split across lines still
        // compares as the whole text.
        assertEquals("ONE TWO THREE FOUR FIVE SIX SEVEN EIGHT ", all.replace('-', ' ').replaceAll(" +", " "));

        assertFalse("already at the top", TextBox.scrollUp(1));
        int scrolls = 0;
        while (TextBox.scrollDown(1)) {
            scrolls++;
        }
        // Scrolling down stops once the last line shows, after lineCount - visible steps, and
        // firstLine then equals that count.
        assertEquals(TextBox.lineCount - visible, scrolls);
        assertEquals(scrolls, Phone.get(TextBox.class, "firstLine"));
        assertTrue(TextBox.scrollUp(1));

        TextBox.wrapText(0, 0, 80, h * 3, "", true, false);
        assertEquals("empty text has no lines", 0, TextBox.lineCount);
    }
}
