/**
 * Stand-in for the operator's SMS billing, which this machine cannot reach. Every message handed
 * to it fails to send, so a purchase is never paid. Only a test may make it answer paid, with
 * answerPaid(true).
 */
public final class OperatorBilling {

    private static boolean paid;

    private OperatorBilling() {
    }

    /**
     * Sends one charge message to the billing number; true when the operator took it.
     */
    public static boolean send(String number, String text) {
        return paid && number.length() > 0 && text.length() > 0;
    }

    public static void answerPaid(boolean value) {
        paid = value;
    }
}
