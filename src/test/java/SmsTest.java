/*
 * Opens the SMS bonus row (5) three times: Back from the offer (32), OK while SmsSender answers
 * unpaid, and OK after setPaid(true). Unpaid leads to 34 and keeps small sprites. Paid leads to 33
 * and turns them off. It also leaves only the bonus row and RESUME greyed.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The SMS bonus through the billing stand-in, unpaid and then paid. */
public class SmsTest {

    /**
     * Joins the wrapped lines with single spaces, so the checks do not depend on where TextBox
     * broke them.
     */
    private static String text() {
        String all = "";
        for (int i = 0; i < TextBox.lineCount; i++) {
            all += TextBox.lines[i].trim() + " ";
        }
        return all.trim();
    }

    @Test
    public void unpaidFailsThenPaidTurnsTheBonusOn() {
        Phone.toMenu(Phone.BACK);
        Phone.select(5);
        Phone.expect(32);
        assertEquals("Get the bonus by SMS for 1 EUR", text());
        Phone.press(Phone.BACK);
        Phone.expect(3);

        Phone.select(5);
        Phone.expect(32);
        Phone.press(Phone.OK);
        Phone.expect(34);
        assertEquals("The SMS was not sent.", text());
        assertTrue(GameEngine.useSmallSprites);
        Phone.press(Phone.OK);
        Phone.expect(3);

        SmsSender.setPaid(true);
        Phone.select(5);
        Phone.expect(32);
        Phone.press(Phone.OK);
        Phone.expect(33);
        assertEquals("Thank you! The bonus is on.", text());
        assertFalse(GameEngine.useSmallSprites);
        Phone.press(Phone.OK);
        Phone.expect(3);
        boolean[] enabled = (boolean[]) Phone.get(Menu2.class, "enabled");
        for (int i = 0; i < enabled.length; i++) {
            assertEquals(Menu2.items[i], Menu2.getItemId(i) != 5 && i != 0, enabled[i]);
        }
    }
}
