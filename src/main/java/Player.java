import javax.microedition.lcdui.Image;

/**
 * The player as the shop sees it: the shop's own record 8 (per-item flags and counts, the total
 * spent in bytes 7 and 8, the stone purchases in byte 9), the shop's frame picture and its
 * rectangle (frames[2]: centre x, centre y, width, height), and the play screen's mode.
 */
public final class Player {

    byte[] damageTable2;
    Image[] images;
    /**
     * Only frames[2] is set: the shop's rectangle, centred at (120,160) and 222 by 290.
     */
    int[][] frames = {null, null, {120, 160, 222, 290}};
    byte screenMode;
    private final BattleEngine engine;

    Player(BattleEngine engine) {
        this.engine = engine;
        images = new Image[] {engine.loadImageFile("other/other", 14)};
        refresh();
    }

    /**
     * Reads record 8 again. A record still marked unwritten (-1 first) starts from zeros.
     */
    final void refresh() {
        // null when record 8 cannot be read, and isPurchaseAllowed then refuses.
        damageTable2 = engine.accessRecord(8, null, 1);
        if (damageTable2 != null && damageTable2[0] == -1) {
            // Same length as the record, so offsets such as bytes 7, 8 and 9 stay valid.
            damageTable2 = new byte[damageTable2.length];
        }
    }

    /**
     * A purchase can only be kept while the shop's record could be read.
     */
    final boolean isPurchaseAllowed() {
        return damageTable2 != null;
    }
}
