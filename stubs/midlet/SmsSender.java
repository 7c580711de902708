/*
 * Stand-in for the premium-SMS billing. No messaging API is served for this host, so no SMS is
 * sent: every purchase answers unpaid, unless a test's own call has set paid.
 */
public final class SmsSender {

    private static boolean paid;

    /**
     * For tests only: makes the following purchases answer paid (true) or unpaid (false).
     */
    public static void setPaid(boolean answer) {
        paid = answer;
    }

    /**
     * Returns whether the purchase SMS was paid for.
     */
    public static boolean send(String number, String text) {
        return paid;
    }
}
