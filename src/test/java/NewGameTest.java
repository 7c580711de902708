import static org.junit.Assert.*;

import org.junit.Test;

/** A new game up to the loading screen: the difficulty menu, name entry, loading, READY. */
public class NewGameTest {

    @Test
    public void difficultyThenNameEntryThenLoading() {
        Phone.toMenu(Phone.BACK);
        Phone.select(1);
        Phone.expect(20);
        // Three choices. DOWN from the first one picks HARD, mode 1.
        assertEquals(3, Menu2.items.length);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.OK);
        Phone.expect(14);
        assertEquals("HARD chose mode 1", 1, GameEngine.difficulty);

        // The cursor wraps from the first letter to the last one and back.
        Phone.press(Phone.LEFT);
        // LEFT from the first letter wraps to the last row: cursorRow is keyRows - 1.
        assertEquals(Phone.get(GameEngine.class, "keyRows"), (Integer) Phone.get(GameEngine.class, "cursorRow") + 1);
        assertEquals(Phone.get(GameEngine.class, "lastRowCols"), Phone.get(GameEngine.class, "cursorCol"));
        Phone.press(Phone.RIGHT);
        assertEquals(0, Phone.get(GameEngine.class, "cursorRow"));
        assertEquals(0, Phone.get(GameEngine.class, "cursorCol"));

        // The default name is deleted letter by letter with the delete soft key; the cursor
        // lands on each deleted letter, last on the D.
        while (GameEngine.playerName.length() > 0) {
            Phone.press(Phone.BACK);
        }
        // After the deletes the cursor is on D, and two RIGHTs reach F.
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.FIRE);
        assertEquals("F", GameEngine.playerName);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        // DOWN moves one row, so the letter is the one keysPerRow places after index 5 in CHARS.
        assertEquals("F" + GameEngine.translations.getString("CHARS").charAt(Phone.keysPerRow() + 5),
                GameEngine.playerName);
        Phone.press(Phone.BACK);
        assertEquals("F", GameEngine.playerName);
        // One letter plus ten presses still stops at 8 letters.
        for (int i = 0; i < 10; i++) {
            Phone.press(Phone.FIRE);
        }
        assertEquals("names stop at 8 letters", 8, GameEngine.playerName.length());

        Phone.press(Phone.OK);
        Phone.expect(8);
        assertEquals("the loader went through level 0", "6,a,L,o,v,", GameEngine.errorText);
        assertEquals(-1, GameEngine.levelIndex);
        assertEquals(0, GameEngine.totalScore);
    }
}
