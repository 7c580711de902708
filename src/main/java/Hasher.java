/**
 * Check sums of text: the signature appended to the SMS text and the port value of the update
 * query. Both depend only on the text, so the same text always gives the same value.
 */
public final class Hasher {

    /**
     * 32-bit FNV-1a over the characters, as a non-negative value.
     */
    public static long portOf(String text) {
        // FNV-1a 32-bit offset basis. Empty text returns it unchanged.
        long h = 0x811c9dc5L;
        for (int i = 0; i < text.length(); i++) {
            // Masking after each step keeps h within 32 bits, so the long never overflows and the
            // result is never negative.
            h = ((h ^ text.charAt(i)) * 0x01000193L) & 0xffffffffL;
        }
        return h;
    }

    /**
     * The check sum of the text as eight hex digits.
     */
    public static String hash(String text) {
        // Setting bit 32 forces nine hex digits, and dropping the first keeps leading zeros. For
        // example, 0xabc gives "100000abc" and then "00000abc".
        String hex = Long.toString(portOf(text) | 0x100000000L, 16);
        return hex.substring(1);
    }
}
