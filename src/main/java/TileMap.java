/*
 * Holds a tile image with its index, frame and animation tables. create stores the given
 * references without checking them.
 */
import javax.microedition.lcdui.Image;


public final class TileMap{

    Image image;
    short[][][] frameTables;
    short[][] tileIndex;
    short[][][] animTables;

    public static TileMap create(Image image,short[][] tileIndex,short[][][] frameTables,short[][][] animTables) {
        TileMap me = new TileMap();
        me.image = image;
        me.tileIndex = tileIndex;
        me.frameTables = frameTables;
        me.animTables = animTables; 
        return me;
    }
}
