/**
 * Told the result of an SMS purchase by SmsDialog.
 */
public interface Listener {

    /**
     * Called once the canvas is shown again; success is false on cancel or when any message fails.
     */
    void startPurchase(boolean success);
}
