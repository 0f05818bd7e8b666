/**
 * One member of the party. Its level is kept in record 1, one byte per hero slot.
 */
public final class Hero {

    byte level;

    Hero(int level) {
        // The cast keeps only the low 8 bits, so a level above 127 reads back negative from
        // getLevel.
        this.level = (byte) level;
    }

    public final int getLevel() {
        return level;
    }
}
