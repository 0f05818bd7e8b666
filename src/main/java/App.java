/**
 * The SMS billing as the game sees it: the charge settings file it reads, and whether a purchase
 * is being sent (keys are dropped then).
 */
public final class App {

    String config = "/dcn.bin";
    boolean busy;

    final boolean isBusy() {
        return busy;
    }
}
