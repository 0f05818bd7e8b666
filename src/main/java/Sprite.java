import javax.microedition.lcdui.Image;

/**
 * The byte twin of TileMap: an image with its sprite rectangles, poses and sequences as bytes.
 */
public final class Sprite{

    Image image;
    byte[][] tileIndex;
    byte[][][] frameTables;
    byte[][][] animTables;

    /**
     * Keeps the given arrays and image by reference; nothing is copied.
     */
    public static Sprite create(Image image, byte[][] tileIndex, byte[][][] frameTables, byte[][][] animTables) {
        // The caller's arrays stay shared, so a change to them shows in this sprite.
        Sprite me = new Sprite();
        me.image = image;
        me.tileIndex = tileIndex;
        me.frameTables = frameTables;
        me.animTables = animTables;
        return me;
    }
}
