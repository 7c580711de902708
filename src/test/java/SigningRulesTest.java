/*
 * Checks three helpers once the game has reached its menu, so GameEngine.translations exists.
 * These are Base64 padding in Main.encodeString, and that Hasher's two check sums repeat for the
 * same text and change with it. The third is the choice of SMS number, text and price by the
 * device's SMS centre in isSmsRouteKnown, reached by reflection through Phone.call().
 */
import static org.junit.Assert.*;

import java.util.Hashtable;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules under the links and the SMS: Base64, the check sums, the SMS route by SMS centre. */
public class SigningRulesTest {

    @BeforeClass
    public static void menu() {
        Phone.toMenu(Phone.BACK);
    }

    @Test
    public void base64PadsTheLastGroup() {
        // One byte in the last group pads with two '=', two bytes with one and three bytes with
        // none; a fourth byte starts a new group.
        assertEquals("YQ==", Main.encodeString("a"));
        assertEquals("YWI=", Main.encodeString("ab"));
        assertEquals("YWJj", Main.encodeString("abc"));
        assertEquals("YWJjZA==", Main.encodeString("abcd"));
        assertEquals("aWQ9MSZ2PTEuMA==", Main.encodeString("id=1&v=1.0"));
    }

    @Test
    public void checkSumsDependOnTheTextOnly() {
        assertEquals(Hasher.portOf("BONUS"), Hasher.portOf("BONUS"));
        assertEquals(Hasher.hash("BONUS"), Hasher.hash("BONUS"));
        assertTrue(Hasher.portOf("BONUS") != Hasher.portOf("BONUT"));
        // The reversed letters must hash differently, so order counts and not only the set of
        // letters.
        assertFalse(Hasher.hash("BONUS").equals(Hasher.hash("SUNOB")));
        assertTrue(Hasher.portOf("") >= 0);
        assertTrue(Hasher.hash("x").matches("[0-9a-f]{8}"));
    }

    @Test
    public void smsRouteFollowsTheSmsCentre() {
        Hashtable entries = GameEngine.translations.entries;
        Class<?>[] none = {};
        // Without an SMSC entry the route counts as known and the entries stay as configured.
        assertEquals("no list: the configured route", true, Phone.call(GameEngine.class, "isSmsRouteKnown", none));

        // Parallel lists split on '|': SMSC prefix i pairs with item i of each of the other three.
        entries.put("SMSC", "44|49");
        entries.put("SMS_NUM", "111|222");
        entries.put("SMS_MSG", "A|B");
        entries.put("SMS_PRICE", "1 GBP|2 EUR");
        System.clearProperty("wireless.messaging.sms.smsc");
        assertEquals("unknown centre", false, Phone.call(GameEngine.class, "isSmsRouteKnown", none));
        // +4917012345 matches the second prefix, 49, so each list is replaced by its second item.
        System.setProperty("wireless.messaging.sms.smsc", "+4917012345");
        assertEquals(true, Phone.call(GameEngine.class, "isSmsRouteKnown", none));
        assertEquals("222", entries.get("SMS_NUM"));
        assertEquals("B", entries.get("SMS_MSG"));
        assertEquals("2 EUR", entries.get("SMS_PRICE"));
        // The match above replaced SMS_NUM with one value, so the list is restored before the next
        // case.
        entries.put("SMS_NUM", "111|222");
        // 3312 starts with neither 44 nor 49.
        System.setProperty("wireless.messaging.sms.smsc", "3312");
        assertEquals("no prefix matches", false, Phone.call(GameEngine.class, "isSmsRouteKnown", none));
    }
}
