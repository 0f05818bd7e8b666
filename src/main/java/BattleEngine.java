/*
 * Shared drawing, resource-parsing and save helpers of a MIDP game, plus the play state of its map
 * screen. Packed resources come in as raw bytes through readResource, and the read* parsers walk
 * them with the shared cursor readPos, so a caller resets readPos to 0 before parsing a fresh
 * buffer and then calls the parsers in the order the data was written. All drawing goes to the
 * static graphics set by setGraphics, and text is measured with the static gameCanvas's font, so
 * both must be set before any draw or text call. Animations such as the hint banner, the paged
 * list box, the row-wave effect, the sliding selection markers and several sway and pulse counters
 * keep their state in fields and advance one step per draw call or per canvas frame. Saves go
 * through accessRecord to one record store: record 7 holds the header in saveData, record 1 the
 * hero levels and record 11 the item lists.
 */
import java.io.DataInputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class BattleEngine {
    /**
     * Static, so every engine shares the canvas passed to the last canvas constructor; textWidth
     * and the play code read it, so it must be set before any text is measured.
     */
    static GameCanvas gameCanvas;
    static Painter2 Painter;
    /**
     * Target of every drawing helper except drawText and drawGlyphBox, which take their own
     * Graphics; setGraphics must be called before the first draw, and the helpers change its
     * colour and clip as they go.
     */
    static Graphics graphics;
    public int health = 100;
    public int mode = 1;
    public int counter;
    public byte facing;
    public byte moveState;
    public byte attackState;
    public byte jumpState;
    public byte hitFlag;
    public byte frameIndex;
    public byte poseIndex;
    public byte blink;
    public byte dirX;
    public byte turnFlag;
    public byte charge;
    public byte lives;
    public byte spin;
    public byte reserve;
    /**
     * Five text slots, numbered 0 to 4 by setText and loadPageSet and cleared by one hex digit
     * each in clearPages.
     */
    static StringBuffer[] textLines;
    static StringBuffer[] pagesB;
    static StringBuffer[] pagesC;
    static StringBuffer[] pagesD;
    static StringBuffer[] pagesE;
    Painter2 effects;
    /**
     * Read cursor shared by every read* parser: nested parsers continue where the last one
     * stopped, so a buffer must be read in its written order, and a fresh buffer needs readPos
     * reset to 0 first. writeShorts reuses it as its output index.
     */
    public int readPos;
    public int writePos;
    /**
     * One row per flip value 0 to 3, mapping a pose's transform index (0 to 7, see
     * spriteTransforms) to the index after the flip; row 0 leaves every index as is, so flip 0
     * draws poses unchanged.
     */
    private byte[][] flipTransforms = {new byte[]{0, 1, 2, 3, 4, 5, 6, 7}, new byte[]{4, 5, 6, 7, 0, 1, 2, 3}, new byte[]{6, 0, 2, 4, 3, 5, 7, 1}, new byte[]{2, 4, 6, 0, 5, 3, 1, 7}};
    /**
     * Sign applied to a part's x offset: flips 1 and 3 mirror horizontally.
     */
    private byte[] dirSign = {1, -1, 1, -1};
    /**
     * Sign applied to a part's y offset, by drawPoseSimple and drawPoseSimpleShort only: flips 2
     * and 3 mirror vertically.
     */
    private byte[] dirSignY = {1, 1, -1, -1};
    /**
     * MIDP anchors per flip: 20 is TOP|LEFT, 24 TOP|RIGHT, 36 BOTTOM|LEFT and 40 BOTTOM|RIGHT, so
     * a part mirrored in x hangs left of its offset and one mirrored in y sits above it.
     */
    private int[] flipAnchors = {20, 24, 36, 40};
    /**
     * Maps the engine's transform index to a MIDP Sprite transform: 0 none, 1 ROT90, 2 ROT180, 3
     * ROT270, 4 MIRROR, 5 MIRROR_ROT90, 6 MIRROR_ROT180, 7 MIRROR_ROT270; the odd indices are the
     * quarter turns that swap width and height.
     */
    private static short[] spriteTransforms = {0, 5, 3, 6, 2, 7, 1, 4};
    /**
     * One row per font size (0 small, 1 medium, 2 large, chosen by setFont): the y shift drawText
     * adds for anchors with no vertical part, for TOP or VCENTER anchors, and for BOTTOM anchors;
     * the first entry halved is also fontHalfHeight.
     */
    private static byte[][] fontMetrics = {{17, 0, 2}, {23, 0, 2}, {25, -1, 2}};
    private static byte fontIndex = 0;
    private static byte fontHalfHeight = 0;
    /**
     * Pairs of {outline, fill} colours indexed by drawString's colorIdx; an index outside the
     * table gives an outline of 0 and a fill of 16777215.
     */
    private int[][] palette = {{0, 15071735}, {0, 8092539}, {1060609, 5172480}, {14961, 6724095}, {4522353, 13395711}, {2233603, 16620604}, {8075577, 16189448}, {16048400, 6582544}, {4069130, 16777215}, {0, 0}, {12022855, 5177636}, {12764218, 7086851}, {12426037, 5177636}, {16777215, 0}, {0, 16766976}, {458827, 16048400}, {72328, 55551}, {72328, 55551}, {12001334, 14286684}, {3486508, 7495528}, {4069130, 11034173}, {0, 16777215}};
    /**
     * Marquee offsets, one per slot of drawScrollingText; slot 0 is also the vertical offset of
     * drawScrollingLines, so the two share it when both are on screen.
     */
    private int[] scrollOffsets = new int[5];
    private int scrollSpeed = 2;
    public String caption;
    /**
     * hintX is the banner text's x, textTargetX where it is sliding to, and phase the calls it has
     * rested there; drawHintBar advances all three and showMessage and pickHint reset them.
     */
    private short hintX;
    private short textTargetX;
    private byte phase;
    public String hintText = null;
    /**
     * Lines shown by drawTextBox; listScroll is the page offset in pixels, listOffsetA either a
     * negative pause counter or a positive slide-in offset, pagePause the pause it restarts with,
     * and listRowCount the number of visible rows.
     */
    public StringBuffer[] wrappedLines;
    private byte listOffsetA;
    private byte pagePause;
    private byte listRowCount;
    private byte boxMargin;
    private short listScroll;
    private int menuCursor = 0;
    /**
     * Bob counter of drawHintIcon, cycling -2 to 4; blinkFrame records the canvas frame it last
     * stepped in, so it moves once per frame however often the icon is drawn.
     */
    private int blinkCounter = 0;
    private int blinkFrame = 0;
    Sprite browSprite;
    /**
     * Cycles -5 to 5, one step per drawGlow call; its absolute value is how far the outline grows
     * on each side.
     */
    private byte shakeTimer;
    /**
     * Cycles -3 to 4, one step per drawPageArrows call; drawClaw uses it to open and close the
     * arms of each chevron.
     */
    private byte focusType = 0;
    /**
     * A one-shot request: drawPoseShorts starts the rays at the next flame point it draws and
     * clears the flag.
     */
    boolean eventPending = false;
    /**
     * Pixel buffers that only grow: rgbBuffer holds a part copied out of its image, rgbScratch its
     * transformed copy.
     */
    private int[] rgbBuffer = null;
    private int[] rgbScratch = null;
    /**
     * Horizontal shift per pixel row of the wave drawn by pose mode 3; null means no wave. Its 100
     * entries cover rainMaxHeight (70), the longest period updateRain fills.
     */
    private int[] rainSlots;
    private int rainHeight = 0;
    private int rainPhase = 0;
    private int rainAlpha = 0;
    private int rainDivisor = 200;
    private int rainTicks = 0;
    private int rainStep = 1;
    private int rainMode = 0;
    private int rainMaxAlpha = 50;
    private int rainMinHeight = 30;
    private int rainMaxHeight = 70;
    byte[] oneByte = {3};
    private int swayTick = 0;
    /**
     * Opened on first use by accessRecord and closed by its op 4; static, so every engine shares
     * one open store.
     */
    private static RecordStore recordStore;
    public static String[] menuItems;
    private static Random random = new Random();
    /**
     * Five cursors used as {selected index, first visible index, ...} by moveCursor and
     * updateBarPosition; cursors[0][0] is the play menu's selection.
     */
    static byte[][] cursors = new byte[5][6];
    static byte[][] dataBlockB = new byte[2][5];
    static byte[][] dataBlockC = new byte[1][6];
    static byte[] dataBlockD = new byte[3];
    static byte[][] dataBlockE = new byte[3][5];
    static byte[][] dataBlockF = new byte[3][5];
    /**
     * Twelve images from loadUiImages: [0] is the marker moved by moveBars, [3] the hint icon, [6]
     * the arrow of drawArrows types 6 and 7.
     */
    public Image[] uiImages = null;
    /**
     * barShake bobs the settled markers between -6 and 6; barSpeedDiv splits the remaining
     * distance into per-call moves.
     */
    private int barShake = 0;
    private int barSpeedDiv = 3;
    /**
     * Up to 10 marker slots, each {x, y, startX, startY, targetX, targetY, touched}; touched is 1
     * from each updateBarTarget call until the next moveBars.
     */
    private int[][] barTargets;
    private boolean barActive = false;
    private boolean barFrozen = false;
    private int barLastFrame = -1;
    private int barStep = 0;
    public byte[] mapTiles;
    public byte[][] mapLayerB;
    public byte[][] mapLayerA;
    public byte[][] mapLayerC;
    public byte[][] mapLayerD;
    /**
     * Save header kept in record 7: [0] is the place index and [1..4] the gold, low byte first
     * (see saveProgress), and [8] the party bitmask read by readParty. loadSaveData treats a first
     * byte of -1 in the stored record as never written.
     */
    byte[] saveData = {-1, 0, 0, 0, 0, 0, 5, 0, 1, -1, 0, 0, 0, 0, 0, 0, 0, 3};
    private Image[] uiSheets;
    private byte[][][] uiRects;
    private int digitSetSize;
    private int digitSheet;
    private int[] fontWidths;
    /**
     * Tile maps of the two ui sets, 0 from data/ui/menu and 1 from data/ui/battle, loaded on
     * demand.
     */
    private TileMap[] menuFrames;
    private int pulse;
    /**
     * Menu-frame pose numbers per [sheet][kind][frame], used by drawBar as the bar's background.
     */
    private int[][][] barFrames;
    private int iconSway;
    private int iconTick;
    /**
     * A two-entry cache of 16 px solid tiles keyed by colour, reused by drawGlyphBox; glyphNext is
     * the entry the next miss overwrites.
     */
    private int glyphCount;
    private Image[] glyphImages;
    private int[] glyphColors;
    private int glyphNext;
    private int glyphSize;

    /**
     * Sets the sizes the helpers rely on: 14 rectangles per digit set on ui sheet 4, the advance
     * of each digit set, and the glyph cache of two 16 px tiles.
     */
    public BattleEngine() {
        this.uiSheets = new Image[6];
        this.uiRects = new byte[6][][];
        this.digitSetSize = 14;
        this.digitSheet = 4;
        this.fontWidths = new int[]{8, 8, 12, 8, 5};
        this.menuFrames = new TileMap[2];
        this.pulse = 0;
        this.barFrames = new int[][][]{{new int[]{19, 20, 21, 22}, new int[]{30, 31, 32, 32}}, {new int[]{13, 14, 13, 14}, new int[]{13, 14, 13, 14}}};
        this.iconSway = 0;
        this.iconTick = 0;
        this.glyphCount = 2;
        this.glyphImages = new Image[this.glyphCount];
        this.glyphColors = new int[this.glyphCount];
        this.glyphNext = 0;
        this.glyphSize = 16;
    }

    /**
     * The engine of the given canvas: textWidth reads the canvas's font, and loadUiImages scales
     * through the Painter2 made here. The save header it starts with is kept for new games.
     */
    public BattleEngine(GameCanvas canvas) {
        this();
        gameCanvas = canvas;
        effects = new Painter2(canvas);
        // The snapshot matters because loadSaveData replaces saveData with the stored record and
        // saveProgress writes into saveData in place; newGameData copies from this snapshot.
        defaultSave = new byte[saveData.length];
        System.arraycopy(saveData, 0, defaultSave, 0, saveData.length);
    }

    public static void setGraphics(Graphics g) {
        graphics = g;
    }

    /**
     * Wraps text to wrapWidth pixels (0 for no limit) into slot 0 to 4; any other slot leaves all
     * five unchanged.
     */
    public final void setText(String text, int wrapWidth, int slot) {
        if (slot == 0) {
            textLines = wrapLines(text, wrapWidth);
            return;
        }
        if (slot == 1) {
            pagesB = wrapLines(text, wrapWidth);
            return;
        }
        if (slot == 2) {
            pagesC = wrapLines(text, wrapWidth);
            return;
        }
        if (slot == 3) {
            pagesD = wrapLines(text, wrapWidth);
            return;
        }
        if (slot == 4) {
            pagesE = wrapLines(text, wrapWidth);
        }
    }

    /**
     * Reads the whole resource (index -1, so no entry table) as one string list and stores it by
     * the same slot rule as setText; readPos is reset because readStrings starts from it.
     */
    public final void loadPageSet(String name, int slot) {
        this.readPos = 0;
        StringBuffer[] buffers = readStrings(readResource(name, -1, false));
        if (slot == 0) {
            textLines = buffers;
            return;
        }
        if (slot == 1) {
            pagesB = buffers;
            return;
        }
        if (slot == 2) {
            pagesC = buffers;
            return;
        }
        if (slot == 3) {
            pagesD = buffers;
            return;
        }
        if (slot == 4) {
            pagesE = buffers;
        }
    }

    /**
     * Each hex digit of mask names a slot, from 0x10000 for textLines down to 1 for pagesE; for
     * example 0x10001 drops slots 0 and 4 and keeps the other three.
     */
    public static void clearPages(int mask) {
        if ((mask & 0x10000) != 0) {
            textLines = null;
        }
        if ((mask & 0x1000) != 0) {
            pagesB = null;
        }
        if ((mask & 0x100) != 0) {
            pagesC = null;
        }
        if ((mask & 0x10) != 0) {
            pagesD = null;
        }
        if ((mask & 1) != 0) {
            pagesE = null;
        }
    }

    /**
     * Reads pairs of bytes, high byte first, from the start of data: {1, 2} gives 258. An odd
     * final byte is left unread, since the count is length / 2.
     */
    public final short[] readShorts(byte[] data) {
        this.readPos = 0;
        short result[] = new short[data.length >> 1];
        for (int i = 0; i < result.length; i++) {
            result[i] = readShort(data, 2);
        }
        return result;
    }

    /**
     * Inverse of readShorts, high byte first: 258 becomes {1, 2}. The output index is readPos,
     * which is left at twice the input length.
     */
    public final byte[] writeShorts(short data[]) {
        this.readPos = 0;
        byte result[] = new byte[data.length << 1];
        for (int i = 0; i < data.length; i++) {
            short value = data[i];
            result[this.readPos++] = (byte) (value >> 8);
            result[this.readPos++] = (byte) value;
        }
        return result;
    }

    /**
     * Mode 0 is a signed byte, mode 1 a signed byte plus 100 (so -100 reads as 0), mode 2 a
     * big-endian short, and any other mode a little-endian short; each advances readPos by the
     * bytes it used.
     */
    private short readShort(byte[] data, int mode) {
        if (mode == 0) {
            return (short) data[this.readPos++];
        }
        if (mode == 1) {
            return (short) (data[this.readPos++] + 100);
        }
        if (mode == 2) {
            return (short) ((data[this.readPos++] & 0xff) << 8 | data[this.readPos++] & 0xff);
        }
        return (short) (data[this.readPos++] & 0xff | (data[this.readPos++] & 0xff) << 8);
    }

    /**
     * With index >= 0 the file is a table: one leading byte, then entries that each start with an
     * unsigned 16-bit length, and the first index entries are skipped whole. skipHeader drops one
     * more short before the entry's own length. Exceptions are swallowed, so a failure before the
     * buffer is allocated returns null.
     */
    final byte[] readResource(String name, int index, boolean skipHeader) {
        byte result[] = null;
        DataInputStream in = null;
        try {
            in = new DataInputStream(getClass().getResourceAsStream("/" + name));
            if (index >= 0) {
                in.readByte();
                for (byte i = 0; i < index; i++) {
                    in.skip(readUnsigned(in.readShort(), false));
                }
            }
            if (skipHeader) {
                in.readShort();
            }
            // The length is read unsigned, so an entry may hold up to 65535 bytes.
            result = new byte[readUnsigned(in.readShort(), false)];
            in.readFully(result);
            in.close();
        } catch (Exception exception) {
            try {
                in.close();
            } catch (Exception closeError) {
            }
        }
        return result;
    }

    /**
     * The outer count and each row length are read in mode; the values are big-endian when mode is
     * 2 and little-endian otherwise, since -1 falls to readShort's last case. In mode 0, for
     * example, the counts are single signed bytes.
     */
    public final short[][] readShortGrid(byte[] data, int mode) {
        short[][] result = new short[readShort(data, mode)][];
        for (int i = 0; i < result.length; i++) {
            result[i] = new short[readShort(data, mode)];
            for (int j = 0; j < result[i].length; j++) {
                result[i][j] = readShort(data, mode == 2 ? 2 : -1);
            }
        }
        return result;
    }

    /**
     * A count in mode, then that many grids read by readShortGrid with the same mode.
     */
    public final short[][][] readShortCube(byte[] data, int mode) {
        short[][][] result = new short[readShort(data, mode)][][];
        for (int i = 0; i < result.length; i++) {
            result[i] = readShortGrid(data, mode);
        }
        return result;
    }

    /**
     * The length is one signed byte, so an array holds at most 127 entries.
     */
    public final byte[] readByteArray(byte[] data) {
        byte[] result = new byte[data[this.readPos++]];
        for (byte i = 0; i < result.length; i++) {
            result[i] = data[this.readPos++];
        }
        return result;
    }

    /**
     * A signed count byte, then that many arrays in readByteArray's layout.
     */
    public final byte[][] readByteGrid(byte[] data) {
        byte[][] result = new byte[data[this.readPos++]][];
        for (byte i = 0; i < result.length; i++) {
            result[i] = readByteArray(data);
        }
        return result;
    }

    /**
     * Here the count is read unsigned: a byte of -56 gives 200 grids.
     */
    public final byte[][][] readByteCube(byte[] data) {
        byte[][][] result = new byte[data[this.readPos++] < 0 ? data[this.readPos - 1] + 256 : data[this.readPos - 1]][][];
        for (int i = 0; i < result.length; i++) {
            result[i] = readByteGrid(data);
        }
        return result;
    }

    /**
     * An unsigned count byte, then per string an unsigned character count followed by two bytes
     * per character, so a 3-character string consumes 7 bytes. The count is read at readPos, so
     * callers reset it for a fresh buffer.
     */
    public final StringBuffer[] readStrings(byte[] data) {
        this.readPos++;
        StringBuffer[] result = new StringBuffer[data[this.readPos - 1] < 0 ? data[this.readPos - 1] + 256 : data[this.readPos - 1]];
        for (byte i = 0; i < result.length; i++) {
            int length = data[this.readPos] < 0 ? data[this.readPos] + 256 : data[this.readPos];
            result[i] = new StringBuffer(decodeString(data, this.readPos + 1, length));
            this.readPos += 1 + (length << 1);
        }
        return result;
    }

    public final StringBuffer[][] readStringGrid(byte[] data) {
        StringBuffer[][] result = new StringBuffer[data[this.readPos++]][];
        for (byte i = 0; i < result.length; i++) {
            result[i] = readStrings(data);
        }
        return result;
    }

    /**
     * Big-endian 16-bit characters: bytes {0, 65} give 'A'. The cast to char keeps only the low 16
     * bits, so a sign-extended high byte does no harm.
     */
    public static String decodeString(byte[] data, int offset, int length) {
        StringBuffer out = new StringBuffer();
        for (int i = 0; i < length; i++) {
            out.append((char) (data[offset + (i << 1)] << 8 | 255 & data[offset + (i << 1) + 1]));
        }
        return out.toString();
    }

    /**
     * Breaks text into lines no wider than wrapWidth pixels, at most 50 of them. "#n" forces a
     * break and is dropped; any other "#x" pair stays in the line for drawMultiColorText, is
     * counted, and gets its own width allowance because it is not drawn. source is consumed from
     * the front while pos counts the characters used. Empty text gives an empty array.
     */
    public final StringBuffer[] wrapLines(String text, int wrapWidth) {
        StringBuffer[] buffers = new StringBuffer[50];
        StringBuffer temp = new StringBuffer();
        StringBuffer source = new StringBuffer(text);
        short length = (short) text.length();
        byte markerCount = 0;
        byte lineIndex = -1;
        // Allowance per marker, so a line holding one marker may measure up to wrapWidth +
        // textWidth("#0").
        byte markerWidth = (byte) textWidth("#0");
        String glyphRef = "";
        boolean forceBreak = false;
        for (int pos = 0; pos < length; pos++) {
            if (source.charAt(0) == '#') {
                if (source.charAt(1) == 'n') {
                    forceBreak = true;
                } else {
                    // The latest marker is remembered so that each new line starts with it and the
                    // colour carries across the break.
                    glyphRef = "#" + source.charAt(1);
                    temp.append(glyphRef);
                    markerCount++;
                }
                source.deleteCharAt(0);
                source.deleteCharAt(0);
                // A marker uses two characters, so pos steps once more here.
                pos++;
            } else {
                temp.append(source.charAt(0));
                if (wrapWidth == 0 || textWidth(temp.toString()) <= wrapWidth + markerCount * markerWidth) {
                    source.deleteCharAt(0);
                } else if (wrapWidth != 0) {
                    // The character did not fit: it leaves the line and pos steps back, so the
                    // same character starts the next line after the break.
                    pos--;
                    temp.deleteCharAt(temp.length() - 1);
                    forceBreak = true;
                } else {
                    source.deleteCharAt(0);
                }
            }
            // The last character, or a marker that ends the text, always flushes the pending
            // line, so trailing text is not lost.
            if (pos == length - 1 && !forceBreak) {
                forceBreak = true;
            }
            if (forceBreak) {
                lineIndex++;
                // The carried marker, added again below, is the only marker the new line holds so
                // far, hence a count of 1 when there is one.
                markerCount = (byte) (glyphRef.length() == 0 ? 0 : 1);
                forceBreak = false;
                buffers[lineIndex] = temp;
                temp = new StringBuffer();
                temp.append(glyphRef);
            }
        }
        // Trims the 50-slot work array to the lines actually filled.
        StringBuffer[] result = new StringBuffer[lineIndex + 1];
        System.arraycopy(buffers, 0, result, 0, lineIndex + 1);
        return result;
    }

    /**
     * Skips a 2-byte header, then reads 16-bit characters whose first byte is the low-order byte,
     * and splits the result at '\n'. Each entry ends at a newline character, and the last one may
     * end with the text. Returns null if any exception occurs.
     */
    public static String[] splitLines(byte[] data) {
        try {
            StringBuffer pageBuf = new StringBuffer("");
            for (int i = 2; i < data.length;) {
                int lowByte = data[i++];
                if (lowByte < 0) {
                    lowByte += 256;
                }
                int highByte = data[i++];
                if (highByte < 0) {
                    highByte += 256;
                }
                pageBuf.append((char) (lowByte + (highByte << 8)));
            }
            String pageText = pageBuf.toString();
            Vector table = new Vector();
            int start = 0;
            int end = 0;
            for (int i = 0; i <= pageText.length();) {
                // At a newline the segment is kept even when empty, but at the end only a
                // non-empty rest is: "a\n\nb" gives "a", "", "b", while "a\n" gives only "a". end
                // moves with i, so substring(start, end) stops before the current character.
                if (i == pageText.length() ? start < end : pageText.charAt(i) == '\n') {
                    table.addElement(pageText.substring(start, end));
                    start = end + 1;
                }
                i++;
                end++;
            }
            String[] result = new String[table.size()];
            for (int i = 0; i < table.size(); i++) {
                result[i] = (String) table.elementAt(i);
            }
            return result;
        } catch (Exception err) {
            err.printStackTrace();
            return null;
        }
    }

    /**
     * Reads entry index of the packed file name + ".i" and decodes it as an image; a missing,
     * empty or undecodable entry gives null.
     */
    public final Image loadImageFile(String name, int index) {
        byte[] bytes;
        if ((bytes = readResource(name + ".i", index, false)) == null || bytes.length == 0) {
            return null;
        }
        Image img = null;
        try {
            img = Image.createImage(bytes, 0, bytes.length);
        } catch (Exception e) {
        }
        return img;
    }

    public final Image loadImage(String name) {
        try {
            return loadImageSafe(name);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Loads the resource "/name.png"; any exception, a missing file included, gives null.
     */
    public static Image loadImageSafe(String name) {
        try {
            return Image.createImage("/" + name + ".png");
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * name.data holds, in order, a byte grid of sprite rectangles and two byte cubes, and the
     * image is name.png. readPos is reset after the read, since readResource does not move it and
     * the parsers start from it.
     */
    public final Sprite loadSprite(String name) {
        byte[] data = readResource(name + ".data", -1, false);
        this.readPos = 0;
        return Sprite.create(loadImage(name), readByteGrid(data), readByteCube(data), readByteCube(data));
    }

    /**
     * Same layout as loadSprite in big-endian shorts, counts included (mode 2).
     */
    public final TileMap loadTileMap(String name) {
        byte[] table = readResource(name + ".data", -1, false);
        this.readPos = 0;
        return TileMap.create(loadImage(name), readShortGrid(table, 2), readShortCube(table, 2), readShortCube(table, 2));
    }

    /**
     * transform is the engine's index 0 to 7, turned into a MIDP transform through
     * spriteTransforms; anchor is passed on unchanged.
     */
    public static void drawRegion(Image img, int srcX, int srcY, int srcW, int srcH, int dstX, int dstY, int anchor, int transform, Graphics g) {
        g.drawRegion(img, srcX, srcY, srcW, srcH, spriteTransforms[transform], dstX, dstY, anchor);
    }

    /**
     * Draws one fixed text centred on the bottom edge (x 120, y 316, anchor 33 is BOTTOM|HCENTER)
     * in palette 0 with a full outline.
     */
    public final void drawContinueHint(int x, int y, int w, int h) {
        drawString("\u63090\u952e\u7ee7\u7eed", 120, 316, 33, 0, 0);
    }

    /**
     * A size other than the three leaves the previous index; fontHalfHeight is half the size's
     * first metric, 23 / 2 = 11 for medium.
     */
    public static void setFont(Font font) {
        if (font.getSize() == Font.SIZE_SMALL) {
            fontIndex = 0;
        } else if (font.getSize() == Font.SIZE_MEDIUM) {
            fontIndex = 1;
        } else if (font.getSize() == Font.SIZE_LARGE) {
            fontIndex = 2;
        }
        fontHalfHeight = (byte) (fontMetrics[fontIndex][0] / 2);
    }

    /**
     * MIDP drawString does not accept VCENTER, so a centred anchor is drawn as TOP and raised by
     * fontHalfHeight. The y shift comes from fontMetrics: row 2 for BOTTOM, row 1 for TOP or
     * VCENTER, row 0 otherwise. With the medium font, anchor 3 (HCENTER|VCENTER) draws at y + 0 -
     * 11 with anchor 17.
     */
    public static void drawText(Graphics g, String str, int x, int y, int anchor) {
        int row = 0;
        // An anchor of 0 is taken as TOP|LEFT.
        if (anchor == 0) {
            anchor = 20;
        }
        if ((anchor & 32) != 0) {
            row = 2;
        } else if ((anchor & 16) != 0 || (anchor & 2) != 0) {
            row = 1;
        }
        if ((anchor & 2) != 0) {
            g.drawString(str, x, y + fontMetrics[fontIndex][row] - fontHalfHeight, 16 | anchor & -3);
            return;
        }
        g.drawString(str, x, y + fontMetrics[fontIndex][row], anchor);
    }

    /**
     * sides 0 or less draws four one-pixel offset copies in the outline colour (left, up, right,
     * down), sides 1 only right and down as a drop shadow, 2 or more none; the fill copy is drawn
     * last, on top.
     */
    public final void drawString(String text, int x, int y, int anchor, int colorIdx, int sides) {
        int outline = colorIdx >= 0 && colorIdx < palette.length ? palette[colorIdx][0] : 0;
        int fill = colorIdx >= 0 && colorIdx < palette.length ? palette[colorIdx][1] : 16777215;
        graphics.setColor(outline);
        if (sides <= 0) {
            drawText(graphics, text, x - 1, y, anchor);
            drawText(graphics, text, x, y - 1, anchor);
        }
        if (sides < 2) {
            drawText(graphics, text, x + 1, y, anchor);
            drawText(graphics, text, x, y + 1, anchor);
        }
        graphics.setColor(fill);
        drawText(graphics, text, x, y, anchor);
    }

    // "#n" inside the text switches to palette entry n for the following segment
    public final void drawMultiColorText(String text, int x, int y, int defaultColor, int sides) {
        // Segments between markers are drawn left to right, each shifted by the measured width of
        // those before it. A marker is '#' followed by one digit, and a '#' as the last character
        // ends the drawing. Positions are held in bytes, so the text must stay within 127
        // characters.
        byte colorIdx = (byte) defaultColor;
        byte segStart = 0;
        short offsetX = 0;
        byte segEnd;
        do {
            if ((segEnd = (byte) text.indexOf("#", segStart)) != -1) {
                String segment = text.substring(segStart, segEnd);
                drawString(segment, x + offsetX, y, 0, colorIdx, sides);
                if (segEnd == text.length() - 1) {
                    return;
                }
                offsetX = (short) (offsetX + textWidth(segment));
                // Only one character is parsed, so palette entries 0 to 9 are the ones text can
                // select.
                colorIdx = (byte) Integer.parseInt(text.substring(segEnd + 1, segEnd + 2));
                segStart = (byte) (segEnd + 2);
                if (colorIdx == -1) {
                    colorIdx = (byte) defaultColor;
                }
            } else {
                drawString(text.substring(segStart, text.length()), x + offsetX, y, 0, colorIdx, sides);
            }
        } while (segEnd != -1);
    }

    /**
     * Draws every line inside a 240 px wide clip of the given height, each lineHeight below the
     * last; only when the lines are taller than the box are they shifted by scrollOffsets[0]. The
     * clip is then reset to the full 240 by 320 screen.
     */
    public final void drawScrollingLines(StringBuffer[] lines, int x, int y, int height, int unusedA, int unusedB, int lineHeight, int unusedC) {
        boolean scrolling = lines.length * lineHeight > height;
        graphics.setClip(x, y, 240, height);
        for (int i = 0; i < lines.length; i++) {
            drawMultiColorText(lines[i].toString(), x, y + lineHeight * i + (scrolling ? scrollOffsets[0] : 0), 0, 0);
        }
        graphics.setClip(0, 0, 240, 320);
        // The offset moves scrollSpeed px up on every call, scrolling or not; once all lines have
        // passed the top it restarts at height, just below the box. Five 20 px lines in a 60 px
        // box scroll until the offset drops below -100, then restart at 60.
        if ((scrollOffsets[0] -= scrollSpeed) < -lines.length * lineHeight) {
            scrollOffsets[0] = height;
        }
    }

    /**
     * Text that fits is placed by align (0 left, 1 right, 2 centred in width); wider text is drawn
     * at the slot's marquee offset instead. A slot beyond the five offsets uses slot 0.
     */
    public final void drawScrollingText(String text, int x, int y, int width, int color, int align, int sides, int slot) {
        boolean scrolling = textWidth(text) > width;
        int offset = 0;
        if (align == 0) {
            offset = 0;
        } else if (align == 1) {
            offset = width - textWidth(text);
        } else if (align == 2) {
            offset = (width - textWidth(text)) / 2;
        }
        int scrollIdx = slot >= this.scrollOffsets.length ? 0 : slot;
        graphics.setClip(x, y, width, 320);
        drawMultiColorText(text, x + (scrolling ? this.scrollOffsets[scrollIdx] : offset), y, color, sides);
        graphics.setClip(0, 0, 240, 320);
        // Once the text is wholly past the left edge it restarts at width and enters from the
        // right.
        if ((this.scrollOffsets[scrollIdx] -= this.scrollSpeed) < -textWidth(text)) {
            this.scrollOffsets[scrollIdx] = width;
        }
    }

    /**
     * Counts the '#' characters and multiplies by textWidth("#1"), the width markers add when
     * measured as plain text; "a#1b#2" gives 2 * textWidth("#1").
     */
    public final short measureHashWidth(String text) {
        byte count = 0;
        byte pos = 0;
        for (byte index = (byte) text.indexOf("#", 0); index != -1; count = (byte) (1 + count)) {
            pos = (byte) (index + 1);
            index = (byte) text.indexOf("#", pos);
        }
        return (short) (count * textWidth("#1"));
    }

    /**
     * Draws only while hintText is set, inside a fixed clip at the top of the screen. The text
     * slides toward textTargetX 2 px per call; once there it rests 60 calls, then the target moves
     * 204 px left, so long text pages through. When its right end passes x 0 the message is
     * cleared. Sliding in from 240 to 9 takes 116 calls.
     */
    public final void drawHintBar(String text, int x, int y, int w, int h, int textColor) {
        if (this.hintText == null) {
            return;
        }
        short width = (short) textWidth(text);
        graphics.clipRect(9, 5, 219, 23);
        drawString(text, 1 + this.hintX, 6, 0, 0, 0);
        graphics.setClip(0, 0, 240, 320);
        if (this.hintX != this.textTargetX) {
            this.hintX = adjustStep(this.hintX, this.textTargetX, 2, false);
            if (this.hintX + width < 0) {
                this.hintText = null;
                return;
            }
        } else if (++this.phase > 60) {
            this.phase = 0;
            this.textTargetX = (short) (this.textTargetX - 204);
        }
    }

    /**
     * Picks one line at random from data/other/hint.t and starts it sliding in from x 240; readPos
     * is reset because readStrings reads from it.
     */
    public final void pickHint() {
        this.phase = 0;
        this.hintX = 240;
        this.textTargetX = 9;
        this.readPos = 0;
        StringBuffer[] pages = readStrings(readResource("data/other/hint.t", -1, false));
        this.hintText = pages[randomInt(pages.length)].toString();
    }

    /**
     * Wraps text to the 240 px screen less four margins and resets the box: both counters at -25
     * give a pause of about 25 calls before the first page moves.
     */
    public final void setHintText(String text, int unused, int rows, int margin) {
        this.listScroll = 0;
        this.boxMargin = (byte) margin;
        this.pagePause = -25;
        this.listOffsetA = -25;
        this.listRowCount = (byte) rows;
        this.wrappedLines = wrapLines(text, 240 - (this.boxMargin << 2));
    }

    /**
     * Lines are drawn 18 px apart, shifted up by listScroll and down by a positive listOffsetA,
     * inside a clip of listRowCount rows. listOffsetA is a byte, so rows * 18 must stay within
     * 127, which allows 7 rows.
     */
    public final void drawTextBox(StringBuffer[] lines, int top, int unusedA, int unusedB, int sides) {
        if (lines == null) {
            return;
        }
        int clipX = 4 + (this.boxMargin * 3) / 2;
        graphics.clipRect(clipX - 1, top, 240 - (clipX << 1) + 2, this.listRowCount * 18);
        for (byte i = 0; i < lines.length; i++) {
            drawMultiColorText(lines[i].toString(), clipX, top + i * 18 - this.listScroll + (this.listOffsetA < 0 ? 0 : this.listOffsetA), 8, sides);
        }
        graphics.setClip(0, 0, 240, 320);
        // Paging runs only when the lines overflow the box. A negative listOffsetA counts up as a
        // pause; at -1 the next page is scrolled in but pushed one box height down; a positive
        // value then halves toward 0 so the page slides up; at 0 the pause restarts, and past the
        // last line listScroll returns to 0. With 3 rows the slide goes 54, 27, 14, 7, 4, 2, 1, 0.
        if (lines.length > this.listRowCount) {
            if (this.listOffsetA == 0) {
                this.listOffsetA = this.pagePause;
                if (this.listScroll >= this.wrappedLines.length * 18) {
                    this.listScroll = 0;
                    this.listOffsetA = (byte) (this.listRowCount * 18);
                }
            } else if (this.listOffsetA == -1) {
                this.listOffsetA = (byte) (this.listRowCount * 18);
                this.listScroll = (short) (this.listScroll + this.listRowCount * 18);
            } else if (this.listOffsetA < 0) {
                this.listOffsetA++;
            } else {
                this.listOffsetA = (byte) adjustStep(this.listOffsetA, 2, false);
            }
        }
    }

    /**
     * Anchor 3 centres the icon on (x, y); it sits 1 px lower while the counter is positive, which
     * with the -2 to 4 cycle makes it bob.
     */
    public final void drawHintIcon(int x, int y) {
        drawImage(this.uiImages[3], x, y + (this.blinkCounter > 0 ? 1 : 0), 3, 0);
        if (this.blinkFrame != GameCanvas.frameCount) {
            this.blinkFrame = GameCanvas.frameCount;
            if (this.blinkCounter++ >= 3) {
                this.blinkCounter = -2;
            }
        }
    }

    /**
     * Options are drawn 22 px apart; a positive boxStyle adds the surrounding panel, and style 2
     * also the hint icon under the last row.
     */
    public final void drawSelectBox(StringBuffer[] options, int y, int x, int boxStyle, int unused) {
        if (boxStyle > 0) {
            drawPanelSmall(x - 5, y, 250, 22 * options.length + 12);
            if (absValue(boxStyle) == 2) {
                drawHintIcon(x + 120, y + 22 * options.length + 8);
            }
        }
        for (byte i = 0; i < options.length; i++) {
            drawMultiColorText(options[i].toString(), x + 18, y + 5 + i * 22, 0, 0);
        }
    }

    /**
     * The height assumes about 12 characters per row, 20 px per row plus 8; a y of 320 or more
     * centres the box. For 30 characters that is 3 rows, 68 px, placed at y 126.
     */
    public final void showDialog(String text, int y, int unused, boolean center) {
        int boxHeight = 20 * ((short) (text.length() / 12) + 1) + 8;
        if (y >= 320) {
            y = (320 - boxHeight) / 2;
        }
        drawPanelSmall(-5, y, 250, boxHeight);
        drawWrappedText(text, 12, y + 3, 216, 0, 20, 20, 0);
    }

    /**
     * Splits by character count at 18 px per character: width 216 gives 12 characters per line,
     * matching showDialog's estimate. Lines are 20 px apart, and width must be at least 18 for a
     * nonzero line length.
     */
    public final void drawWrappedText(String text, int x, int y, int width, int color, int anchor, int unused, int sides) {
        int lineW = width / 18;
        int num = text.length() / lineW;
        for (int i = 0; i <= num; i++) {
            if (num == 0) {
                drawString(text, x, y, anchor, color, sides);
            } else {
                drawString(text.substring(i * lineW, (i + 1 > num ? text.length() : (i + 1) * lineW)), x, y + i * 20, anchor, color, sides);
            }
        }
    }

    /**
     * Loads the face sprite once, in loadSprite's layout, and keeps it for drawPortrait.
     */
    public final void loadBrow() {
        if (this.browSprite == null) {
            byte[] data = readResource("data/face/brow.data", -1, false);
            this.readPos = 0;
            this.browSprite = Sprite.create(loadImage("data/face/brow"), readByteGrid(data), readByteCube(data), readByteCube(data));
        }
    }

    /**
     * Three steps of rising height, each outlined in colour 0 one pixel outside; they fill when
     * level exceeds 0, 30 and 60, so level 45 fills two.
     */
    public final void drawVolume(int x, int y, int level, int color) {
        drawRectColor(0, x - 1, y + 5, 5, 8);
        drawRectColor(0, x + 5, y + 2, 5, 11);
        drawRectColor(0, x + 11, y - 1, 6, 14);
        drawRectColor(color, x, y + 6, 4, 6);
        drawRectColor(color, x + 6, y + 3, 4, 9);
        drawRectColor(color, x + 12, y, 4, 12);
        if (level > 0) {
            fillRectColor(color, x + 1, y + 7, 3, 5);
        }
        if (level > 30) {
            fillRectColor(color, x + 7, y + 4, 3, 8);
        }
        if (level > 60) {
            fillRectColor(color, x + 13, y + 1, 3, 11);
        }
    }

    public final void drawPanel(int x, int y, int w, int h) {
        drawBox(x, y, w, h, 0);
    }

    public final void drawPanelSmall(int x, int y, int w, int h) {
        drawBox(x, y, w, h, 1);
    }

    public final void drawPanelWide(int x, int y, int w, int h) {
        drawBox(x, y, w, 18, 2);
    }

    /**
     * Styles 0 and 1 lay an ARGB tile fill, a frame in colour 0 and an inner line; style 0 adds
     * corner triangles, style 1 square corner blocks, and style 2 is only the fill and the inner
     * line.
     */
    public final void drawBox(int x, int y, int w, int h, int style) {
        if (style == 0) {
            drawGlyphBox(x, y, w, h, -1308622848, graphics);
            drawRectColor(0, x, y, w - 1, h - 1);
            // The first four triangles use the colour left by the drawRectColor call above, so
            // they must follow it.
            graphics.fillTriangle(x, y, x - 4, y, x, y + 4);
            graphics.fillTriangle(x, y + h, x - 4, y + h, x, y + h - 4);
            graphics.fillTriangle(x + w, y, x + w + 4, y, x + w, y + 4);
            graphics.fillTriangle(x + w, y + h, x + w + 4, y + h, x + w, y + h - 4);
            drawRectColor(7829367, x + 1, y + 1, w - 3, h - 3);
            graphics.setColor(14540253);
            graphics.fillTriangle(x + 1, y + 1, (x + 1) + 4, y + 1, x + 1, (y + 1) + 4);
            graphics.fillTriangle(x + 1, (y + h) - 1, (x + 2) + 4, (y + h) - 1, x + 1, ((y + h) - 2) - 4);
            graphics.fillTriangle((x + w) - 1, y + 1, ((x + w) - 1) - 4, y + 1, (x + w) - 1, (y + 1) + 4);
            graphics.fillTriangle((x + w) - 1, (y + h) - 1, ((x + w) - 2) - 4, (y + h) - 1, (x + w) - 1, ((y + h) - 2) - 4);
        } else if (style == 1) {
            drawGlyphBox(x, y, w, h, -1308622848, graphics);
            drawRectColor(0, x, y, w - 1, h - 1);
            fillRectColor(0, x - 1, y - 1, 7, 7);
            fillRectColor(0, ((x + w) - 7) + 1, y - 1, 7, 7);
            fillRectColor(0, x - 1, ((y + h) - 7) + 1, 7, 7);
            fillRectColor(0, ((x + w) - 7) + 1, ((y + h) - 7) + 1, 7, 7);
            drawRectColor(7829367, x + 1, y + 1, w - 3, h - 3);
            fillRectColor(14540253, x + 1, y + 1, 4, 4);
            fillRectColor(14540253, (x + w) - 1 - 4, y + 1, 4, 4);
            fillRectColor(14540253, x + 1, (y + h) - 1 - 4, 4, 4);
            fillRectColor(14540253, (x + w) - 1 - 4, (y + h) - 1 - 4, 4, 4);
        } else if (style == 2) {
            drawGlyphBox(x, y, w, h, 1426063360, graphics);
            drawRectColor(7829367, x + 1, y + 1, w - 3, h - 3);
        }
    }

    /**
     * x -10 and width 260 push the side edges past the 240 px screen, leaving only the top and
     * bottom edges visible.
     */
    public final void drawBoxDefault(int y, int h) {
        drawBox(-10, y, 260, h, 0);
    }

    /**
     * A one-pixel border and an inner fill, in one of two colour pairs chosen by down.
     */
    public final void drawBevel(int x, int y, int w, int h, boolean down) {
        fillRectColor(down ? 14961 : 16762112, x, y, w, h);
        fillRectColor(down ? 6724095 : 11370036, x + 1, y + 1, w - 2, h - 2);
    }

    /**
     * An outline that grows and shrinks by up to 5 px on each side as shakeTimer cycles.
     */
    public final void drawGlow(int unusedA, int x, int y, int w, int h, int unusedB) {
        drawRectColor(16777215, x - absValue(shakeTimer), y - absValue(shakeTimer), w + (absValue(shakeTimer) << 1), h + (absValue(shakeTimer) << 1));
        if (++shakeTimer > 5) {
            shakeTimer = -5;
        }
    }

    public static void fillRectColor(int color, int x, int y, int w, int h) {
        graphics.setColor(color);
        graphics.fillRect(x, y, w, h);
    }

    private static void drawRectColor(int color, int x, int y, int w, int h) {
        graphics.setColor(color);
        graphics.drawRect(x, y, w, h);
    }

    public static void drawLineWhite(int unused, int x1, int y1, int x2, int y2) {
        graphics.setColor(16777215);
        graphics.drawLine(x1, y1, x2, y2);
    }

    public static void drawRoundBox(int color, int x, int y, int w, int h, int arcW, int arcH) {
        graphics.setColor(color);
        graphics.drawRoundRect(x, y, w, h, arcW, arcH);
    }

    /**
     * Draws a chevron with its tip at (x, y): sides -1 and -2 open vertically, -1 downward; -3 and
     * -4 open horizontally, -3 to the right and -4 to the left. Five shaded lines and a closing
     * pair fan out from the tip, and focusType changes how far the arms spread.
     */
    private void drawClaw(int x, int y, int len, int angle, int side) {
        int half = 4 - absValue(focusType);
        if (side > -3) {
            for (byte i = 1; i <= 5; i++) {
                if (i == 5) {
                    graphics.setColor(7086851);
                } else {
                    graphics.setColor(11691264 + i * 657408);
                }
                graphics.drawLine(x, y + i * (side == -1 ? 1 : -1), x + half, y + (7 + (focusType >> 1)) * (side == -1 ? 1 : -1));
                graphics.drawLine(x, y + i * (side == -1 ? 1 : -1), x - half, y + (7 - (focusType >> 1)) * (side == -1 ? 1 : -1));
            }
            graphics.drawLine(x, y, x + half, y + (7 + (focusType >> 1)) * (side == -1 ? 1 : -1));
            graphics.drawLine(x, y, x - half, y + (7 - (focusType >> 1)) * (side == -1 ? 1 : -1));
        } else {
            for (byte i = 1; i <= 5; i++) {
                if (i == 5) {
                    graphics.setColor(7086851);
                } else {
                    graphics.setColor(11691264 + i * 657408);
                }
                graphics.drawLine(x + i * (side == -3 ? 1 : -1), y, x + (7 + (focusType >> 1)) * (side == -3 ? 1 : -1), y - half);
                graphics.drawLine(x + i * (side == -3 ? 1 : -1), y, x + (7 - (focusType >> 1)) * (side == -3 ? 1 : -1), y + half);
            }
            graphics.drawLine(x, y, x + (7 + (focusType >> 1)) * (side == -3 ? 1 : -1), y - half);
            graphics.drawLine(x, y, x + (7 - (focusType >> 1)) * (side == -3 ? 1 : -1), y + half);
        }
    }

    /**
     * The left chevron opens rightward from x and the right one leftward from x + w, so both tips
     * point outward; each call steps their spread.
     */
    public final void drawPageArrows(int x, int y, int w, boolean left, boolean right) {
        drawClaw(x, y, 7, 4, -3);
        drawClaw(x + w, y, 7, 4, -4);
        if (++focusType > 4) {
            focusType = -3;
        }
    }

    /**
     * Mode 0 starts the wave at full strength and fades it out; mode 1 starts it flat and fades it
     * in. The table is reallocated and its first rows computed at once.
     */
    public final void setRainMode(int mode) {
        rainMode = mode;
        if (mode == 0) {
            rainAlpha = rainMaxAlpha;
            rainStep = 30;
            rainHeight = rainMinHeight;
        } else if (mode == 1) {
            rainAlpha = 0;
            rainStep = 0;
            rainHeight = rainMaxHeight;
        }
        rainPhase = 0;
        rainTicks = 0;
        rainSlots = new int[100];
        updateRain();
    }

    public final void clearRain() {
        rainSlots = null;
    }

    /**
     * Fills rainSlots for the current height, then steps the fade: mode 1 adds 2 alpha per call,
     * speeds up every third call and shrinks the period to rainMinHeight; mode 0 takes away 2 per
     * call, slows every second call and grows the period to rainMaxHeight. Either way it ends
     * after 25 calls, when the table is dropped.
     */
    public final void updateRain() {
        if (rainSlots == null) {
            return;
        }
        int height = rainHeight;
        int half = height / 2;
        int quarter = height / 4;
        // peak is two thirds of (height / 4) squared, the top of each parabolic hump; for height
        // 30 it is 37.
        int peak = (height * height / 4 / 4 << 1) / 3;
        // per-row horizontal offsets following a parabolic wave
        for (int i = 0; i < height; i++) {
            // Each row's phase runs from half down through -half; the hump is near zero at phase 0
            // and at plus or minus half, highest at plus or minus quarter, and signed by the side.
            // For height 30 and alpha 50, phase 7 gives 50 * 37 / 200 = 9 px.
            int phase = half - (i + rainPhase) % height;
            int sign = phase == 0 ? 1 : Math.abs(phase) / phase;
            int rise = Math.abs(phase) - quarter;
            rainSlots[i] = rainAlpha * sign * ((-rise * rise << 1) / 3 + peak) / rainDivisor;
        }
        if (rainMode == 1) {
            if (rainAlpha < rainMaxAlpha) {
                rainAlpha += 2;
            }
            rainTicks++;
            rainPhase += rainStep;
            if (rainTicks % 3 == 0) {
                rainStep++;
            }
            rainHeight -= 2;
            if (rainHeight < rainMinHeight) {
                rainHeight = rainMinHeight;
            }
        } else if (rainMode == 0) {
            rainAlpha -= 2;
            if (rainAlpha < 0) {
                rainAlpha = 0;
            }
            rainTicks++;
            rainPhase += rainStep;
            if (rainStep > 0 && rainTicks % 2 == 0) {
                rainStep--;
            }
            if (rainHeight < rainMaxHeight) {
                rainHeight += 2;
            }
        }
        // The same test drawPoseBytes uses for its return value; once it holds, rainSlots is null
        // and mode 3 draws nothing.
        if (rainMode == 0 && rainAlpha == 0 || rainMode == 1 && rainAlpha >= rainMaxAlpha) {
            rainSlots = null;
        }
    }

    /**
     * Draws one pose of a sprite whose rectangle and pose tables use bytes. Each pose entry is
     * {sprite id, dx, dy, transform index}, and each sprite row is {x, y, w, h} in the sheet. flip
     * (0..3) selects the horizontal sign, the anchor from flipAnchors and the transform remap row in
     * flipTransforms. Mode 0 draws directly. Mode 3 draws row by row, shifted by the wave in
     * rainSlots, and draws nothing while rainSlots is null. Any other mode copies the pixels,
     * clears opaque white and blits them with drawRGB. Returns true only in mode 3 once the wave
     * has reached its end state.
     */
    public final boolean drawPoseBytes(Image img, byte[][] sprites, byte[][][] poses, int index, int x, int y, int flip, boolean effectPoints, int mode, Painter2 p2d) {
        for (short i = 0; i < poses[index].length; i++) {
            int id = poses[index][i][0];
            if (mode == 0) {
                // x offsets follow dirSign while y offsets are not mirrored here, and the part's
                // transform is remapped by the flip's row.
                drawRegion(img, sprites[id][0], sprites[id][1], sprites[id][2], sprites[id][3], x + poses[index][i][1] * dirSign[flip], y + poses[index][i][2], flipAnchors[flip], flipTransforms[flip][poses[index][i][3]], graphics);
            } else if (mode == 3) {
                if (rainSlots != null) {
                    int clipX = graphics.getClipX();
                    int clipY = graphics.getClipY();
                    int clipW = graphics.getClipWidth();
                    int clipH = graphics.getClipHeight();
                    // An odd transform index (a turn of 90 or 270 degrees in spriteTransforms) swaps
                    // width and height, so the source width is then the number of drawn rows.
                    for (int row = flipTransforms[flip][poses[index][i][3]] % 2 == 0 ? sprites[id][3] - 1 : sprites[id][2] - 1; row >= 0; row--) {
                        int ry = y + poses[index][i][2] + row;
                        // The wave index comes from the row's offset within the pose, so rows of
                        // different parts line up. For height 30, offset 35 uses entry 25 and
                        // offset -5 entry 5.
                        int mod = (poses[index][i][2] + row) % rainHeight;
                        int tableIndex;
                        if (mod <= 0) {
                            tableIndex = -mod;
                        } else {
                            tableIndex = rainHeight - mod;
                        }
                        if (ry >= clipY && ry < clipY + clipH) {
                            // A one-row clip lets the whole part be drawn while only this row
                            // shows, shifted by its wave value; rows outside the caller's clip are
                            // skipped.
                            graphics.setClip(clipX, ry, clipW, 1);
                            drawRegion(img, sprites[id][0], sprites[id][1], sprites[id][2], sprites[id][3], x + poses[index][i][1] * dirSign[flip] + rainSlots[tableIndex], y + poses[index][i][2], flipAnchors[flip], flipTransforms[flip][poses[index][i][3]], graphics);
                        }
                    }
                    // Puts the caller's clip back after the per-row clips.
                    graphics.setClip(clipX, clipY, clipW, clipH);
                }
            } else {
                // Any other mode draws through drawRGB: the part's pixels are copied out, opaque
                // white is cleared, and drawPixels blits them with the pose's own transform index.
                if (this.rgbBuffer == null || this.rgbBuffer.length < sprites[id][2] * sprites[id][3]) {
                    this.rgbBuffer = new int[sprites[id][2] * sprites[id][3]];
                }
                img.getRGB(this.rgbBuffer, 0, sprites[id][2], sprites[id][0], sprites[id][1], sprites[id][2], sprites[id][3]);
                clearWhite(this.rgbBuffer, sprites[id][2] * sprites[id][3], mode);
                // drawRGB takes no anchor, so for flip 1 the x moves left by the part's width,
                // matching the TOP|RIGHT anchor of the region path.
                drawPixels(true, 0, sprites[id][2], (x + poses[index][i][1] * dirSign[flip]) - flip * sprites[id][2], y + poses[index][i][2], sprites[id][2], sprites[id][3], poses[index][i][3]);
            }
        }
        // Mode 3 ends on the same condition that updateRain uses to drop the wave.
        if (mode == 3 && (this.rainMode == 0 && this.rainAlpha == 0 || this.rainMode == 1 && this.rainAlpha >= this.rainMaxAlpha)) {
            return true;
        }
        return false;
    }

    /**
     * Same as drawPoseBytes for short tables. When effectPoints is set, sprite ids 0 and 1 are not
     * drawn: they place p2d's rays (0) and flames (1).
     */
    public final boolean drawPoseShorts(Image img, short[][] sprites, short[][][] poses, int index, int x, int y, int flip, boolean effectPoints, int mode, Painter2 p2d) {
        for (short i = 0; i < poses[index].length; i++) {
            short id = poses[index][i][0];
            // Effect ids only place p2d's effects: id 0 moves its ray origin and id 1 its flame
            // origin, at the pose offset after the flip.
            if (effectPoints && id == 0) {
                p2d.setOffset(x + poses[index][i][1] * dirSign[flip], y + poses[index][i][2]);
            } else if (effectPoints && id == 1) {
                p2d.setFlameOffset(x + poses[index][i][1] * dirSign[flip], y + poses[index][i][2]);
                // A pending request starts the rays here, passing 20 and the entry's fourth value,
                // and is cleared so one request starts them once.
                if (this.eventPending) {
                    p2d.startRays(20, poses[index][i][3]);
                    this.eventPending = false;
                }
            } else if (mode == 0) {
                drawRegion(img, sprites[id][0], sprites[id][1], sprites[id][2], sprites[id][3], x + poses[index][i][1] * dirSign[flip], y + poses[index][i][2], flipAnchors[flip], flipTransforms[flip][poses[index][i][3]], graphics);
            } else if (mode == 3) {
                if (rainSlots != null) {
                    int clipX = graphics.getClipX();
                    int clipY = graphics.getClipY();
                    int clipW = graphics.getClipWidth();
                    int clipH = graphics.getClipHeight();
                    for (int row = flipTransforms[flip][poses[index][i][3]] % 2 == 0 ? sprites[id][3] - 1 : sprites[id][2] - 1; row >= 0; row--) {
                        int ry = y + poses[index][i][2] + row;
                        int mod = (poses[index][i][2] + row) % rainHeight;
                        int tableIndex;
                        if (mod <= 0) {
                            tableIndex = -mod;
                        } else {
                            tableIndex = rainHeight - mod;
                        }
                        if (ry >= clipY && ry < clipY + clipH) {
                            graphics.setClip(clipX, ry, clipW, 1);
                            drawRegion(img, sprites[id][0], sprites[id][1], sprites[id][2], sprites[id][3], x + poses[index][i][1] * dirSign[flip] + rainSlots[tableIndex], y + poses[index][i][2], flipAnchors[flip], flipTransforms[flip][poses[index][i][3]], graphics);
                        }
                    }
                    graphics.setClip(clipX, clipY, clipW, clipH);
                }
            } else {
                if (this.rgbBuffer == null
                        || this.rgbBuffer.length < sprites[id][2] * sprites[id][3]) {
                    this.rgbBuffer = new int[sprites[id][2] * sprites[id][3]];
                }
                img.getRGB(this.rgbBuffer, 0, sprites[id][2], sprites[id][0], sprites[id][1], sprites[id][2], sprites[id][3]);
                clearWhite(this.rgbBuffer, sprites[id][2] * sprites[id][3], mode);
                drawPixels(true, 0, sprites[id][2], (x + poses[index][i][1] * dirSign[flip]) - flip * sprites[id][2], y + poses[index][i][2], sprites[id][2], sprites[id][3], poses[index][i][3]);
            }
        }
        if (mode == 3 && (this.rainMode == 0 && this.rainAlpha == 0 || this.rainMode == 1 && this.rainAlpha >= this.rainMaxAlpha)) {
            return true;
        }
        return false;
    }

    /**
     * Mirrors both axes, x by dirSign and y by dirSignY, so flips 2 and 3 also turn y offsets
     * upside down; every part goes through drawRegion, with no effect or pixel modes.
     */
    public final void drawPoseSimple(Image img, byte[][] sprites, byte[][][] poses, int index, int x, int y, int flip) {
        for (short i = 0; i < poses[index].length; i++) {
            int id = poses[index][i][0];
            drawRegion(img, sprites[id][0], sprites[id][1], sprites[id][2], sprites[id][3], x + poses[index][i][1] * this.dirSign[flip], y + poses[index][i][2] * this.dirSignY[flip], this.flipAnchors[flip], flipTransforms[flip][poses[index][i][3]], graphics);
        }
    }

    public final void drawPoseSimpleShort(Image img, short[][] sprites, short[][][] poses, int index, int x, int y, int flip) {
        for (short i = 0; i < poses[index].length; i++) {
            // Sprite ids are taken as bytes, so they must stay within 0 to 127.
            byte id = (byte) poses[index][i][0];
            drawRegion(img, sprites[id][0], sprites[id][1], sprites[id][2], sprites[id][3], x + poses[index][i][1] * this.dirSign[flip], y + poses[index][i][2] * this.dirSignY[flip], this.flipAnchors[flip], flipTransforms[flip][poses[index][i][3]], graphics);
        }
    }

    // turns opaque white pixels fully transparent
    private static void clearWhite(int[] pixels, int count, final int mode) {
        for (int i = 0; i < count; i++) {
            // -1 is 0xFFFFFFFF; 0 is fully transparent, which drawRGB with processAlpha leaves
            // undrawn. Only the first count entries are touched, since the buffer may be larger
            // than the part.
            if (pixels[i] == -1) {
                pixels[i] = 0;
            }
        }
    }

    /**
     * rgbBuffer must already hold the sprite's pixels. A nonzero transform picks a transform code from
     * Painter2.transformCodes, and the result goes through a scratch buffer that only grows.
     */
    private void drawPixels(boolean unusedFlag, int unusedOffset, int scanLength, int x, int y, int w, int h, int transform) {
        if (transform == 0) {
            // scanLength is the part's width, matching the getRGB copy.
            graphics.drawRGB(this.rgbBuffer, 0, scanLength, x, y, w, h, true);
            return;
        }
        if (this.rgbScratch == null || this.rgbScratch.length < w * h) {
            this.rgbScratch = new int[w * h];
        }
        graphics.drawRGB(Painter2.rotateBuffer(this.rgbBuffer, this.rgbScratch, w, h, Painter2.transformCodes[transform]), 0, scanLength, x, y, w, h, true);
    }

    /**
     * Four copies of one corner image, each anchored at its corner of the box (x plus or minus w /
     * 2, y plus or minus h / 2) and turned by engine transforms 0, 1, 3 and 2 (none, 90, 270, 180
     * degrees). With animate they spread outward by |swayTick| / 2, up to 2 px, as swayTick cycles
     * -4 to 4.
     */
    public final void drawImageSway(Image img, int x, int y, int w, int h, boolean animate) {
        int wave = animate ? Math.abs(this.swayTick) / 2 : 0;
        drawImage(img, x - w / 2 - wave, y - h / 2 - wave, 20, 0);
        drawImage(img, x + w / 2 + wave, y - h / 2 - wave, 24, 1);
        drawImage(img, x - w / 2 - wave, y + h / 2 + wave, 36, 3);
        drawImage(img, x + w / 2 + wave, y + h / 2 + wave, 40, 2);
        if (animate) {
            this.swayTick++;
        }
        if (this.swayTick > 4) {
            this.swayTick = -4;
        }
    }

    /**
     * A transform of 0 uses drawImage. Others go through spriteTransforms.
     */
    public final void drawImage(Image img, int x, int y, int anchor, int transform) {
        if (transform == 0) {
            graphics.drawImage(img, x, y, anchor);
            return;
        }
        drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), x, y, anchor, transform, graphics);
    }

    /**
     * op 0 only opens the store, 1 reads record index, 2 overwrites it with bytes, 3 resets the
     * records, 4 closes the store, and 5 returns {1} when 15360 bytes or fewer remain free and
     * null otherwise. Record ids start at 1. Any exception prints its trace and returns null.
     */
    final byte[] accessRecord(int index, byte[] bytes, int op) {
        try {
            if (recordStore == null) {
                recordStore = RecordStore.openRecordStore("tdragon3", true);
            }
            // A store without records gets all 83 created before the first read.
            if (recordStore.getNumRecords() == 0) {
                initRecordStore(true);
            }
            if (op == 0) {
                return null;
            }
            if (op == 1) {
                return recordStore.getRecord(index);
            }
            if (op == 2) {
                recordStore.setRecord(index, bytes, 0, bytes.length);
                return null;
            }
            if (op == 3) {
                initRecordStore(false);
                return null;
            }
            if (op == 4) {
                if (recordStore != null) {
                    recordStore.closeRecordStore();
                    recordStore = null;
                }
                return null;
            }
            if (op != 5) {
                return null;
            }
            if (recordStore.getSizeAvailable() > 15360) {
                return null;
            }
            return new byte[]{1};
        } catch (Exception err) {
            err.printStackTrace();
            return null;
        }
    }

    /**
     * Creates or overwrites 83 records, id i + 1: record 11 is 288 bytes and the others 144, each
     * starting with -1, the mark that loadSaveData and loadItems treat as empty. A reset (create
     * false) keeps records 8 and 9.
     */
    private static void initRecordStore(boolean create) throws RecordStoreException {
        byte[] emptyA = new byte[144];
        emptyA[0] = -1;
        byte[] emptyB = new byte[288];
        emptyB[0] = -1;
        for (int i = 0; i < 83; i++) {
            if ((create || i != 7) && (create || i != 8)) {
                if (i != 10) {
                    if (create) {
                        recordStore.addRecord(emptyA, 0, emptyA.length);
                    } else {
                        recordStore.setRecord(i + 1, emptyA, 0, emptyA.length);
                    }
                } else if (create) {
                    recordStore.addRecord(emptyB, 0, emptyB.length);
                } else {
                    recordStore.setRecord(i + 1, emptyB, 0, emptyB.length);
                }
            }
        }
    }

    public static void setMenuItems(String[] values) {
        menuItems = values;
    }

    /**
     * Clearing the sign bit keeps the value non-negative before the modulo, so the result is 0 to
     * max - 1; a max of 0 or less gives 0.
     */
    public static int randomInt(int max) {
        if (max <= 0) {
            max = 1;
        }
        return (random.nextInt() & Integer.MAX_VALUE) % max;
    }

    public static int absValue(int value) {
        if (value > 0) {
            return value;
        }
        return -value;
    }

    /**
     * A max of 0 or less is treated as 1. For example, 3 * 50 / 10 gives 15.
     */
    public static short scaleValue(int value, int range, int max) {
        if (max <= 0) {
            max = 1;
        }
        return (short) (value * range / max);
    }

    /**
     * Measures with the canvas font, so gameCanvas must be set; wrapLines and the scrolling
     * helpers depend on it.
     */
    public static int textWidth(String text) {
        return gameCanvas.font.stringWidth(text);
    }

    /**
     * Moves value toward 0 by value / divisor, truncated, so the step shrinks as it nears 0; when
     * that quotient is 0 it steps by 1 with nudge, or snaps to 0 without. Divisor 3 from 10 gives
     * 7, 5, 4, 3, 2, 0.
     */
    public static short adjustStep(int value, int divisor, boolean nudge) {
        if (value / divisor != 0) {
            value -= value / divisor;
        } else if (nudge && value > 0) {
            value--;
        } else if (nudge && value < 0) {
            value++;
        } else {
            value = 0;
        }
        return (short) value;
    }

    /**
     * Moves by step while that stays strictly short of target; the last move snaps onto it, or
     * with nudge steps by 1. From 240 toward 9 by 2: 240, 238, ..., 10, then 9.
     */
    public static short adjustStep(int value, int target, int step, boolean nudge) {
        if (value > target && value - step > target) {
            value -= step;
        } else if (value < target && value + step < target) {
            value += step;
        } else if (nudge && value > target) {
            value--;
        } else if (nudge && value < target) {
            value++;
        } else {
            value = target;
        }
        return (short) value;
    }

    /**
     * Odd |direction| (-1 up, -3 left) steps back and even (-2, -4) forward, wrapping between low
     * and high: with low 0 and high 3, stepping back from 0 gives 3. A high of 0 or less leaves
     * the value unchanged.
     */
    static byte moveCursor(int value, int low, int high, int direction) {
        if (high <= 0) {
            return (byte) value;
        }
        if (absValue(direction) % 2 == 1 && --value < low) {
            value = high;
        } else if (absValue(direction) % 2 == 0 && ++value > high) {
            value = low;
        }
        return (byte) value;
    }

    /**
     * state[0] is the selection and state[1] the first visible entry of a window of visible rows;
     * the window scrolls one row when the selection leaves it by one, and jumps to the top or to
     * the last full page when the selection wraps. With low 0, high 9 and 4 visible, wrapping from
     * 0 back to 9 sets state[1] to 6.
     */
    public final void moveCursor(byte[] state, int low, int high, int visible, int direction) {
        if (high <= 0) {
            return;
        }
        state[0] = moveCursor(state[0], low, high, direction);
        if (state[1] - 1 == state[0]) {
            state[1]--;
            return;
        }
        if (state[1] + visible == state[0]) {
            state[1]++;
            return;
        }
        if (state[0] == high) {
            state[1] = (byte) (high + 1 - low < visible ? low : high + 1 - visible);
            return;
        }
        if (state[0] == low) {
            state[1] = (byte) low;
        }
    }

    /**
     * Steps on a grid with step columns between low and high: -1 and -2 move a row up or down, -3
     * and -4 one place, each wrapping. Up past low wraps to the same column of the last row,
     * capped at high, or returns -1 when wrap is false. With low 0, high 10, step 4: 1 up gives 9,
     * 3 up gives 10, 9 down gives 1, and 7 down gives 10 since the last row has no column 3.
     */
    public static byte stepValue(int value, int low, int high, int step, boolean wrap, int direction) {
        if (direction == -1) {
            if (value - step < low) {
                if (wrap) {
                    if ((value = (high - low) / step * step + value) > high) {
                        value = high;
                    }
                } else {
                    value = -1;
                }
            } else {
                value -= step;
            }
        } else if (direction == -2) {
            if ((value += step) > high) {
                if (value / step == (high - low) / step) {
                    value = high;
                } else {
                    value = (value - low) % step + low;
                }
            }
        } else if (direction == -3) {
            if (--value < low) {
                value = high;
            }
        } else if (direction == -4 && ++value > high) {
            value = low;
        }
        return (byte) value;
    }

    /**
     * Returns true when the move leaves the list (up past low without wrap) or a bound is
     * negative, and false after a move; low must be non-negative so that stepValue's -1 cannot be
     * a real position. state[1], the first entry of the top visible row, is kept on the step grid
     * around state[0]: with low 0, step 4 and two visible rows, moving to 9 sets it to 4.
     */
    public final boolean updateBarPosition(byte[] state, int low, int high, int visibleRows, int step, boolean wrap, int direction) {
        if (low >= 0 && high >= 0) {
            byte next;
            if ((next = stepValue(state[0], low, high, step, wrap, direction)) == -1) {
                return true;
            }
            state[0] = next;
            if (state[0] < state[1]) {
                state[1] = (byte) ((state[0] - low) / step * step + low);
            } else if (state[0] >= state[1] + step * visibleRows) {
                state[1] = (byte) (((state[0] - low) / step - visibleRows + 1) * step + low);
            }
            return false;
        }
        return true;
    }

    /**
     * Drops the held key and its code so the next frame does not act on it again.
     */
    public static void clearKey() {
        GameCanvas.keyHeld = false;
        GameCanvas.keyCode = 0;
    }

    /**
     * Accepts key code -6 or KEY_NUM5.
     */
    public static boolean isConfirmKey(int key) {
        if (key != -6 && key != GameCanvas.KEY_NUM5) {
            return false;
        }
        return true;
    }

    /**
     * -6 is also one of the keys isConfirmKey accepts.
     */
    public static boolean isSoftKeyLeft(int key) {
        if (key == -6) {
            return true;
        }
        return false;
    }

    /**
     * Codes -1 (up) and -2 (down); -3 and -4 are isHorizontalKey's.
     */
    public static boolean isVerticalKey(int key) {
        if (key != -1 && key != -2) {
            return false;
        }
        return true;
    }

    public static boolean isHorizontalKey(int key) {
        if (key != -3 && key != -4) {
            return false;
        }
        return true;
    }

    public static boolean isSoftKeyRight(int key) {
        if (key == -7) {
            return true;
        }
        return false;
    }

    /**
     * Entry 10 is left null. Entries 1 and 2 fade out towards an ellipse of half their size.
     */
    public final void loadUiImages() {
        // Loads once; each index is an entry of the packed file other/other.i.
        if (this.uiImages == null) {
            this.uiImages = new Image[12];
            for (int i = 0; i < this.uiImages.length; i++) {
                if (i != 10) {
                    this.uiImages[i] = loadImageFile("other/other", i);
                    if (i == 1 || i == 2) {
                        this.uiImages[i] = this.effects.fadeEllipse(this.uiImages[i], 0, 0, this.uiImages[i].getWidth(), this.uiImages[i].getHeight(), this.uiImages[i].getWidth() / 2, this.uiImages[i].getHeight() / 2, true);
                    }
                }
            }
        }
    }

    /**
     * Aims a marker slot at (x, y). The first call in a canvas frame uses slot 0; with stack, each
     * further call in that frame takes the next slot, up to 10. Until barActive is set,
     * updateBarTarget places a marker directly instead of letting it slide.
     */
    public final void updateBars(int x, int y, boolean unused, boolean stack) {
        if (this.barTargets == null) {
            this.barTargets = new int[10][];
        }
        if (this.barLastFrame == GameCanvas.frameCount && stack) {
            this.barStep++;
        } else {
            this.barLastFrame = GameCanvas.frameCount;
            this.barStep = 0;
        }
        if (this.barStep >= this.barTargets.length) {
            return;
        }
        updateBarTarget(this.barStep, x, y, false);
        if (!this.barActive) {
            this.barActive = true;
        }
    }

    private void updateBarTarget(int slot, int targetX, int targetY, boolean snap) {
        if (this.barTargets[slot] == null) {
            this.barTargets[slot] = new int[7];
            // A new slot starts from slot 0's position, so extra markers fly out from the main
            // one.
            if (slot != 0 && this.barTargets[0] != null) {
                this.barTargets[slot][0] = this.barTargets[0][0];
                this.barTargets[slot][1] = this.barTargets[0][1];
            }
        }
        // A changed target restarts the move from the current position, less the bob offset, so a
        // settled marker starts from where it was drawn.
        if (this.barTargets[slot][4] != targetX || this.barTargets[slot][5] != targetY) {
            this.barTargets[slot][4] = targetX;
            this.barTargets[slot][5] = targetY;
            this.barTargets[slot][2] = this.barTargets[slot][0];
            this.barTargets[slot][3] = this.barTargets[slot][1] - absValue(this.barShake) / 2;
            if (snap || !this.barActive) {
                this.barTargets[slot][0] = targetX;
                this.barTargets[slot][1] = targetY;
            }
        }
        // Marks the slot as aimed this frame, so moveBars does not send it back to slot 0's
        // target.
        this.barTargets[slot][6] = 1;
    }

    private boolean isBarAtTarget(int index) {
        if (this.barTargets[index] != null && this.barTargets[index][4] == this.barTargets[index][0] && this.barTargets[index][5] == this.barTargets[index][1]) {
            return true;
        }
        return false;
    }

    /**
     * With barTargets null and barActive false, the next updateBars recreates the slots and places
     * them directly.
     */
    public final void clearBars() {
        this.barActive = false;
        this.barLastFrame = -1;
        this.barTargets = null;
    }

    /**
     * barLastFrame -1 makes the next updateBars start again at slot 0.
     */
    public final void setBarFrozen(boolean value) {
        this.barFrozen = value;
        this.barLastFrame = -1;
    }

    /**
     * Moves each marker one step and draws it with uiImages[0]; nothing moves or draws while
     * inactive or frozen.
     */
    public final void moveBars() {
        if (!this.barActive || this.barFrozen) {
            return;
        }
        boolean settled = true;
        for (int i = 0; i < this.barTargets.length; i++) {
            if (this.barTargets[i] != null) {
                // A slot not aimed since the last call is sent back to slot 0's target; the flag
                // is then cleared, so a slot must be aimed every frame to keep its own target.
                if (this.barTargets[i][6] == 0) {
                    updateBarTarget(i, this.barTargets[0][4], this.barTargets[0][5], false);
                }
                if (this.barTargets[i][6] == 1) {
                    this.barTargets[i][6] = 0;
                }
                if (!isBarAtTarget(i)) {
                    settled = false;
                    // The axis with the longer start-to-target distance moves by that distance /
                    // barSpeedDiv per call and the other follows on the straight line; a step of
                    // 100 is used when the quotient is 0, so short moves snap. From (0, 0) to (30,
                    // 15): (10, 5), (20, 10), (30, 15).
                    if (absValue(this.barTargets[i][4] - this.barTargets[i][2]) >= absValue(this.barTargets[i][5] - this.barTargets[i][3])) {
                        int stepCount = absValue(this.barTargets[i][4] - this.barTargets[i][2]) / this.barSpeedDiv;
                        this.barTargets[i][0] = adjustStep(this.barTargets[i][0], this.barTargets[i][4], stepCount == 0 ? 100 : stepCount, false);
                        this.barTargets[i][1] = (short) ((this.barTargets[i][5] - this.barTargets[i][3]) * (this.barTargets[i][0] - this.barTargets[i][2]) / (this.barTargets[i][4] - this.barTargets[i][2]) + this.barTargets[i][3]);
                    } else {
                        int stepCount = absValue(this.barTargets[i][5] - this.barTargets[i][3]) / this.barSpeedDiv;
                        this.barTargets[i][1] = adjustStep(this.barTargets[i][1], this.barTargets[i][5], stepCount == 0 ? 100 : stepCount, false);
                        this.barTargets[i][0] = (short) ((this.barTargets[i][4] - this.barTargets[i][2]) * (this.barTargets[i][1] - this.barTargets[i][3]) / (this.barTargets[i][5] - this.barTargets[i][3]) + this.barTargets[i][2]);
                    }
                } else if (i != 0 && this.barTargets[0] != null && this.barTargets[i][0] == this.barTargets[0][0] && this.barTargets[i][1] == this.barTargets[0][1]) {
                    // An extra slot that has come home onto slot 0 is dropped.
                    this.barTargets[i] = null;
                }
            }
        }
        // While every marker is settled, barShake cycles -6 to 6 and settled markers are drawn
        // |barShake| / 2 px higher, up to 3 px; any moving marker resets it to 0.
        if (settled) {
            if (this.barShake++ >= 6) {
                this.barShake = -6;
            }
        } else {
            this.barShake = 0;
        }
        for (int i = 0; i < this.barTargets.length; i++) {
            if (this.barTargets[i] != null) {
                drawImage(this.uiImages[0], this.barTargets[i][0], this.barTargets[i][1] - (isBarAtTarget(i) ? absValue(this.barShake) / 2 : 0), 20, 0);
            }
        }
    }

    /**
     * Each row is textHeight + 7 px tall; a positive width draws the outer frame (style 15) and
     * insets rows by 5 px, a negative one draws rows only, |width| wide. The selected row uses
     * frame style 3 and palette 0, the others style 2 and textColor. For textHeight 16 and 4
     * options, rows are 23 px and the frame 104 px.
     */
    public final void drawOptionList(Object[] options, int x, int y, int width, int textHeight, int textColor, int unused, int selected, boolean unusedFlag) {
        int rowH = textHeight + 4 + 3;
        if (width > 0) {
            drawFrameSprite(15, x, y, width, options.length * rowH + 12);
        }
        for (byte i = 0; i < options.length; i++) {
            drawFrameSprite(i == selected ? 3 : 2, x + (width > 0 ? 5 : 0), y + 6 + i * rowH, absValue(width) - (width > 0 ? 10 : 0), rowH - 2);
            // Anchor 3 centres the text in its row, and sides 2 draws it without outline.
            drawString(options[i].toString(), x + absValue(width / 2), y + 6 + i * rowH + (rowH - 2) / 2, 3, i == selected ? 0 : textColor, 2);
        }
        // The marker is aimed 8 px in from the right edge and 5 px above the selected row, each
        // time the list is drawn.
        updateBars(x + absValue(width) - 8, y + 6 + selected * rowH - 5, false, false);
    }

    /**
     * Reads entry idx of data/map/map.d or data/map/boss.d after its header short. Both kinds
     * start with layers A and C; a boss map then adds layer B, a normal map the tile bytes and
     * layer D and clears B.
     */
    public final void loadMap(int idx, boolean normalMap) {
        this.readPos = 0;
        byte[] table = readResource("data/map/" + (normalMap ? "map" : "boss") + ".d", idx, true);
        this.mapLayerA = readByteGrid(table);
        this.mapLayerC = readByteGrid(table);
        if (!normalMap) {
            this.mapLayerB = readByteGrid(table);
            return;
        }
        this.mapLayerB = null;
        this.mapTiles = readByteArray(table);
        this.mapLayerD = readByteGrid(table);
    }

    /**
     * Record 7 still holding the unwritten mark gets the current header written into it; otherwise
     * the stored bytes replace saveData.
     */
    final void loadSaveData() {
        byte[] stored;
        if ((stored = accessRecord(7, null, 1))[0] == -1) {
            accessRecord(7, this.saveData, 2);
            return;
        }
        this.saveData = stored;
    }

    /**
     * data must be sorted ascending; empty data or a value outside its first-to-last range returns
     * -1 at once. In {2, 5, 9}, 9 is found at index 2 after one halving.
     */
    public static int binarySearch(byte[] data, byte value) {
        if (data.length != 0 && value <= data[data.length - 1] && value >= data[0]) {
            int high;
            int low = 0;
            int middle = (high = data.length - 1) / 2;
            while (low <= high) {
                if (data[middle] == value) {
                    return middle;
                }
                if (data[middle] > value) {
                    high = middle - 1;
                } else {
                    low = middle + 1;
                }
                middle = (high + low) / 2;
            }
            return -1;
        }
        return -1;
    }

    /**
     * The image is entry index of data/ui/ui.i and its rectangles, each {x, y, w, h}, the same
     * entry of data/ui/ui.da after a header short; both stay cached until unloaded.
     */
    public final void loadUiSheet(int index) {
        if (null == uiSheets[index]) {
            uiSheets[index] = loadImageFile("data/ui/ui", index);
            this.readPos = 0;
            uiRects[index] = readByteGrid(readResource("data/ui/ui.da", index, true));
        }
    }

    public final void unloadUiSheet(int index) {
        uiSheets[index] = null;
        this.uiRects[index] = null;
    }

    public final void unloadAllUiSheets() {
        for (int i = 0; i <= 5; i++) {
            uiSheets[i] = null;
            this.uiRects[i] = null;
        }
    }

    /**
     * Loads the sheet on first use, then draws rectangle rect untransformed.
     */
    public final void drawUiRect(int index, int rect, int x, int y, int anchor, int unused) {
        if (uiSheets[index] == null) {
            loadUiSheet(index);
        }
        drawRegion(uiSheets[index], uiRects[index][rect][0], uiRects[index][rect][1], uiRects[index][rect][2], uiRects[index][rect][3], x, y, anchor, 0, graphics);
    }

    /**
     * Draws digits and the characters + - * / from ui sheet digitSheet. Each digitSet uses
     * digitSetSize (14) rectangles: ten digits, then the four symbols. For example, '5' in set 2 is
     * rect 33. Any other character is drawn as outlined text and advances 18 px. Aligns 1 and 3
     * walk from the last character leftward. Returns the total advance, or -1 for empty text.
     */
    public final short drawCharRow(String text, int x, int y, int align, int digitSet) {
        if (text.length() == 0) {
            return -1;
        }
        // The walk starts at the last character for aligns 1 and 3 and at the first otherwise.
        byte index = (byte) (align != 0 && align != 2 ? text.length() - 1 : 0);
        short offset = 0;
        do {
            int width;
            if (digitSet < this.fontWidths.length && digitSet >= 0) {
                width = this.fontWidths[digitSet];
            } else {
                width = 9;
            }
            byte charIndex = -1;
            char ch;
            if ((ch = text.charAt(index)) >= '0' && ch <= '9') {
                charIndex = (byte) (ch - '0' + digitSet * this.digitSetSize);
            } else if (ch == '+') {
                charIndex = (byte) (digitSet * this.digitSetSize + 10);
            } else if (ch == '-') {
                charIndex = (byte) (digitSet * this.digitSetSize + 11);
            } else if (ch == '*') {
                charIndex = (byte) (digitSet * this.digitSetSize + 12);
            } else if (ch == '/') {
                charIndex = (byte) (digitSet * this.digitSetSize + 13);
            } else {
                width = 18;
            }
            // Digit set -1 sends every character to text: its computed indices can differ from -1,
            // so the set is tested as well. The anchors are BOTTOM|LEFT for align 0, BOTTOM|RIGHT
            // for 1, TOP|LEFT for 2 and TOP|RIGHT for 3.
            if (charIndex != -1 && digitSet != -1) {
                if (align == 0) {
                    drawUiRect(this.digitSheet, charIndex, x + offset, y, 36, 0);
                } else if (align == 1) {
                    drawUiRect(this.digitSheet, charIndex, x - offset, y, 40, 0);
                } else if (align == 2) {
                    drawUiRect(this.digitSheet, charIndex, x + offset, y, 20, 0);
                } else if (align == 3) {
                    drawUiRect(this.digitSheet, charIndex, x - offset, y, 24, 0);
                }
                offset = (short) (offset + width);
            } else {
                if (align == 0) {
                    drawString("" + ch, x + offset, y + 5, 36, 0, 0);
                } else if (align == 1) {
                    drawString("" + ch, x - offset, y + 5, 40, 0, 0);
                } else if (align == 2) {
                    drawString("" + ch, x + offset, y + 5, 20, 0, 0);
                } else if (align == 3) {
                    drawString("" + ch, x - offset, y + 5, 24, 0, 0);
                }
                offset = (short) (offset + 18);
            }
            if (align != 0 && align != 2) {
                index--;
            } else {
                index++;
            }
        } while (align != 0 && align != 2 ? index >= 0 : index < text.length());
        return offset;
    }

    /**
     * Adds the same advances drawCharRow uses, without drawing; text must not be empty, since the
     * first character is read before the loop test.
     */
    public final int measureCharRow(String text, int digitSet) {
        int index = 0;
        int sum = 0;
        do {
            int width;
            if (digitSet < this.fontWidths.length && digitSet >= 0) {
                width = this.fontWidths[digitSet];
            } else {
                width = 9;
            }
            char ch;
            if ((ch = text.charAt(index)) >= '0' && ch <= '9' || ch == '+' || ch == '-' || ch == '*' || ch == '/') {
                sum += width;
            } else {
                sum += 18;
            }
            index++;
        } while (index < text.length());
        return sum;
    }

    /**
     * Returns true when it had to load the set and false when it was cached.
     */
    public final boolean loadMenuFrames(int index) {
        boolean missing;
        if (missing = null == this.menuFrames[index]) {
            String name = "data/ui/" + (index == 0 ? "menu" : "battle");
            byte[] table = readResource(name + ".data", -1, false);
            this.readPos = 0;
            this.menuFrames[index] = TileMap.create(loadImage(name), readShortGrid(table, 2), readShortCube(table, 2), readShortCube(table, 2));
        }
        return missing;
    }

    public final void unloadMenuFrames(int index) {
        this.menuFrames[index] = null;
    }

    /**
     * Draws pose frame of the set's frame tables, loading the set on first use.
     */
    public final void drawMenuFrame(int index, int frame, int x, int y, int flip) {
        if (this.menuFrames[index] == null) {
            loadMenuFrames(index);
        }
        drawPoseSimpleShort(this.menuFrames[index].image, this.menuFrames[index].tileIndex, this.menuFrames[index].frameTables, frame, x, y, flip);
    }

    // draws one of the predefined frame styles; style 17 pulses its border color
    public final void drawFrameSprite(int style, int x, int y, int width, int height) {
        // MIDP drawRect and drawRoundRect cover width + 1 by height + 1 pixels, so one is taken
        // off to keep each frame inside width by height.
        int w = width - 1;
        int h = height - 1;
        boolean pulsing = false;
        if (style == 0) {
            fillRectColor(6633520, x + 1, y + 1, w - 1, h - 1);
            drawRoundBox(16174719, x, y, w, h, 7, 7);
        } else if (style == 1) {
            fillRectColor(15647071, x + 2, y + 2, w - 3, h - 3);
            drawRoundBox(10654000, x, y, w, h, 7, 7);
            drawRoundBox(10654000, x, y, w, h, 3, 3);
            drawRoundBox(14529109, x + 1, y + 1, w - 2, h - 2, 7, 7);
            drawRoundBox(14529109, x + 1, y + 1, w - 2, h - 2, 3, 3);
        } else if (style == 2) {
            fillRectColor(14733436, x + 1, y + 1, w - 1, h - 1);
            drawRoundBox(16114305, x, y, w, h, 7, 7);
        } else if (style == 3) {
            drawRoundBox(7222559, x, y, w, h + 1, 7, 7);
            drawRoundBox(9192487, x, y, w, h + 2, 7, 7);
            fillRectColor(1954559, x + 1, y + 1, w - 1, h - 1);
            drawRoundBox(7835135, x, y, w, h, 7, 7);
        } else if (style == 4) {
            fillRectColor(7554310, x + 1, y + 1, w - 1, h - 1);
            drawRoundBox(14927483, x, y, w, h, 7, 7);
            fillRectColor(9133085, x + 5, y + 5, w - 9, h - 9);
            drawRoundBox(9133085, x + 4, y + 4, w - 8, h - 8, 3, 3);
        } else if (style == 5) {
            fillRectColor(7818038, x + 2, y + 2, w - 3, h - 3);
            drawRoundBox(6307377, x + 1, y + 1, w - 2, h - 2, 3, 3);
            drawRoundBox(13531479, x, y, w, h, 7, 7);
        } else if (style == 6) {
            fillRectColor(11034173, x + 1, y + 1, w - 1, h - 1);
            drawRoundBox(14394210, x + 3, y + 3, w - 6, h - 6, 3, 3);
            drawRoundBox(14394210, x + 3, y + 3, w - 6, h - 6, 7, 7);
            drawRoundBox(16645605, x + 2, y + 2, w - 4, h - 4, 3, 3);
            drawRoundBox(16645605, x + 2, y + 2, w - 4, h - 4, 7, 7);
            drawRoundBox(11094586, x + 1, y + 1, w - 2, h - 2, 3, 3);
            drawRoundBox(11094586, x + 1, y + 1, w - 2, h - 2, 7, 7);
            drawRoundBox(14390360, x, y, w, h, 7, 7);
        } else if (style == 7) {
            fillRectColor(11034173, x + 1, y + 1, w - 1, h - 1);
            drawRoundBox(14326117, x, y, w, h, 7, 7);
            drawRectColor(14326117, x + 2, y + 2, w - 4, h - 4);
            drawRectColor(14326117, x + 3, y + 3, w - 6, h - 6);
            drawRoundBox(8537605, x + 1, y + 1, w - 2, h - 2, 3, 3);
        } else if (style == 8) {
            fillRectColor(9133085, x + 1, y + 1, w - 1, h - 1);
            drawRoundBox(8541720, x + 3, y + 3, w - 6, h - 6, 3, 3);
            drawRoundBox(8541720, x + 3, y + 3, w - 6, h - 6, 7, 7);
            drawRoundBox(7622163, x + 2, y + 2, w - 4, h - 4, 3, 3);
            drawRoundBox(7622163, x + 2, y + 2, w - 4, h - 4, 7, 7);
            drawRoundBox(7554310, x + 1, y + 1, w - 2, h - 2, 3, 3);
            drawRoundBox(7554310, x + 1, y + 1, w - 2, h - 2, 7, 7);
            drawRoundBox(14927483, x, y, w, h, 7, 7);
        } else if (style == 9) {
            fillRectColor(8278078, x + 1, y + 1, w - 1, h - 1);
            drawRoundBox(16761130, x, y, w, h, 7, 7);
            fillRectColor(11884338, x + 5, y + 5, w - 9, h - 9);
            drawRoundBox(11884338, x + 4, y + 4, w - 8, h - 8, 3, 3);
        } else if (style == 10) {
            fillRectColor(8212007, x + 1, y + 1, w - 1, h - 1);
            drawRoundBox(14390360, x, y, w, h, 7, 7);
            drawRectColor(6700831, x + 2, y + 2, w - 4, h - 4);
            drawRectColor(6700831, x + 3, y + 3, w - 6, h - 6);
            drawRoundBox(5255448, x + 1, y + 1, w - 2, h - 2, 3, 3);
        } else if (style == 11) {
            fillRectColor(14381665, x + 1, y + 1, w - 1, h - 1);
            drawRoundBox(16432008, x + 3, y + 3, w - 6, h - 6, 3, 3);
            drawRoundBox(16432008, x + 3, y + 3, w - 6, h - 6, 7, 7);
            drawRoundBox(16769493, x + 2, y + 2, w - 4, h - 4, 3, 3);
            drawRoundBox(16769493, x + 2, y + 2, w - 4, h - 4, 7, 7);
            drawRoundBox(11094586, x + 1, y + 1, w - 2, h - 2, 3, 3);
            drawRoundBox(11094586, x + 1, y + 1, w - 2, h - 2, 7, 7);
            drawRoundBox(14390360, x, y, w, h, 7, 7);
        } else if (style == 12) {
            fillRectColor(11034173, x + 1, y + 1, w - 1, h - 1);
            drawRoundBox(14326117, x + 2, y + 2, w - 4, h - 4, 3, 3);
            drawRoundBox(14326117, x + 2, y + 2, w - 4, h - 4, 7, 7);
            drawRoundBox(8537605, x + 1, y + 1, w - 2, h - 2, 3, 3);
            drawRoundBox(8537605, x + 1, y + 1, w - 2, h - 2, 7, 7);
            drawRoundBox(14326117, x, y, w, h, 7, 7);
        } else if (style == 13) {
            fillRectColor(16174719, x + 1, y + 1, w - 1, h - 1);
            drawRectColor(8537605, x, y, w, h);
            drawRectColor(14394210, x + 2, y + 2, w - 4, h - 4);
        } else if (style == 14) {
            fillRectColor(6633520, x + 1, y + 1, w - 1, h - 1);
            drawRoundBox(16174719, x, y, w, h, 7, 7);
        } else if (style == 15) {
            drawRectColor(8211491, x + 1, y, w - 1, h);
            fillRectColor(8211491, x + 1, y + h - 1, w, 1);
            fillRectColor(16771779, x, y, w, h - 1);
            fillRectColor(16777167, x, y, w, 1);
        } else if (style == 16) {
            fillRectColor(11326348, x, y, w, h);
            drawRectColor(4022816, x, y, w, h);
            fillRectColor(16645605, x, y, w, 1);
        } else if (style == 17) {
            fillRectColor(6633520, x + 1, y + 1, w - 1, h - 1);
            // Blue stays at 15 while red and green drop by up to 100 as |pulse| nears 50, so the
            // border throbs.
            int glow = 0xf | (193 - (Math.abs(pulse) << 1)) << 16 | (255 - (Math.abs(pulse) << 1)) << 8;
            drawRoundBox(glow, x - 1, y - 1, w + 1, h + 1, 7, 7);
            drawRoundBox(glow, x - 1, y, w + 1, h + 1, 7, 7);
            drawRoundBox(glow, x, y - 1, w + 1, h + 1, 7, 7);
            pulsing = true;
        } else if (style == 18) {
            fillRectColor(6700831, x, y, w + 1, h + 1);
            fillRectColor(11034173, x, y, w, h - 1);
        } else if (style == 19) {
            fillRectColor(11034173, x + 1, y, w, h + 1);
            fillRectColor(16774108, x, y, w, h - 1);
        } else if (style == 20) {
            graphics.setColor(11884338);
            graphics.fillRoundRect(x, y, w, h, 3, 3);
        } else if (style == 21) {
            fillRectColor(16174719, x + 1, y + 1, w - 1, h - 1);
            fillRectColor(6633520, x + 1, y + h - 10, w - 2, 10);
            drawRoundBox(16777110, x + 1, y + 1, w - 2, h - 2, 3, 3);
            drawRoundBox(16777110, x + 1, y + 1, w - 2, h - 2, 7, 7);
            drawRoundBox(8602884, x, y, w, h, 7, 7);
        } else if (style == 22 || style == 23) {
            fillRectColor(style == 22 ? 16571803 : 1954559, x + 1, y + 1, w - 1, h - 1);
            drawRoundBox(16645605, x + 1, y + 1, w - 2, h - 2, 3, 3);
            drawRoundBox(16645605, x + 1, y + 1, w - 2, h - 2, 7, 7);
            drawRoundBox(11094586, x, y, w, h, 3, 3);
            drawRoundBox(11094586, x, y, w, h, 7, 7);
        }
        // pulse moves 7 per style-17 draw and wraps from 50 or more to -50.
        if (pulsing && (pulse += 7) >= 50) {
            pulse = -50;
        }
    }

    /**
     * Style 0 or 1 picks the corner piece (menu poses 8 or 9) and three colours for the top line,
     * second line and body. Right of the 11 px corner the first 19 rows are drawn as stripes;
     * below row 19 the body spans the full width. A 2 px bottom edge and a 1 px right edge give
     * the shadow.
     */
    public final void drawPanelFrame(int style, int x, int y, int w, int h) {
        byte[] frameIdx = {8, 9};
        int[][] colors = {{16645605, 14394210, 16174719}, {16777215, 30201, 1954559}};
        drawMenuFrame(0, frameIdx[style], x, y, 0);
        fillRectColor(8211491, x + 1, y + h, w, 2);
        fillRectColor(8211491, x + w, y, 1, h);
        if (w > 11) {
            fillRectColor(colors[style][0], x + 11, y, w - 11, 1);
            fillRectColor(colors[style][1], x + 11, y + 1, w - 11, 1);
            fillRectColor(colors[style][2], x + 11, y + 2, w - 11, 17);
        }
        if (h > 19) {
            fillRectColor(colors[style][2], x, y + 19, w, h - 19);
        }
    }

    /**
     * A fixed strip from x 33 to 207 and y 8 to 43 in four colour bands, closed by menu poses 4
     * and 5 at its ends.
     */
    public final void drawGauge(int unusedA, int unusedB, int unusedC) {
        byte[] frames = {4, 5};
        int[] colors = {12813373, 16711574, 16174719, 6634529};
        fillRectColor(colors[0], 33, 8, 174, 1);
        fillRectColor(colors[1], 33, 9, 174, 1);
        fillRectColor(colors[2], 33, 10, 174, 32);
        fillRectColor(colors[3], 33, 42, 174, 1);
        drawMenuFrame(0, frames[0], 21, 8, 0);
        drawMenuFrame(0, frames[1], 207, 8, 0);
    }

    /**
     * The frame pose is drawn whole, then the empty part right of the fill is painted over with
     * colour 0. Sheet 0 kind 1 is 86 px wide: value 30 of 60 fills 43 px and covers the other 43
     * from x + 45. A max of 0 draws nothing.
     */
    public final void drawBar(int sheet, int kind, int frame, int x, int y, int max, int value) {
        int[][] rawWidths = {{50, 86}, {48, 86}};
        int[] heights = {6, 6};
        if (max == 0) {
            return;
        }
        int fill = value * rawWidths[sheet][kind] / max;
        drawMenuFrame(sheet, this.barFrames[sheet][kind][frame], x, y, 0);
        fillRectColor(0, x + fill + 2, y + 2, rawWidths[sheet][kind] - fill, heights[sheet]);
    }

    /**
     * A 3 px strip whose inner line is covered past the fill; max must not be 0. A width of 52 at
     * value 1 of 2 fills 25 px.
     */
    public final void drawBarFill(int unused, int x, int y, int width, int max, int value) {
        int fill = (width - 2) * value / max;
        fillRectColor(65280, x, y, width, 3);
        fillRectColor(0, x + 1 + fill, y + 1, (width - 2) - fill, 1);
    }

    /**
     * Types 0 to 5 draw menu poses 10, 11, 37 or 38 either side of a width-wide gap, the right one
     * with flip 1; types 6 and 7 use uiImages[6], the left copy turned 180 degrees. Both sway out
     * by up to 4 px, stepped once per canvas frame. A labelPair of 0 or 1 writes 4 and 6, or 7 and
     * 9, beside them in digit set 4.
     */
    public final void drawArrows(int type, int x, int y, int width, int labelPair, boolean unused) {
        int[] iconIndices = {10, 10, 11, 11, 37, 38};
        int[] labels = {4, 6, 7, 9};
        if (type != 6 && type != 7) {
            drawMenuFrame(0, iconIndices[type], x - width / 2 - 10 - Math.abs(this.iconSway), y, 0);
            drawMenuFrame(0, iconIndices[type], x + width / 2 + 10 + Math.abs(this.iconSway), y, 1);
        } else {
            drawImage(this.uiImages[6], x + width / 2 + 10 + Math.abs(this.iconSway), y, 20, 0);
            drawImage(this.uiImages[6], x - width / 2 - 10 - Math.abs(this.iconSway), y, 24, 2);
        }
        if (labelPair >= 0) {
            drawCharRow("" + labels[labelPair << 1], x - width / 2 - 10 + 7 - Math.abs(this.iconSway), y + 6, 2, 4);
            drawCharRow("" + labels[(labelPair << 1) + 1], x + width / 2 + 10 - 7 + Math.abs(this.iconSway), y + 6, 3, 4);
        }
        if (this.iconTick != GameCanvas.frameCount) {
            this.iconTick = GameCanvas.frameCount;
            if (this.iconSway++ >= 4) {
                this.iconSway = -4;
            }
        }
    }

    /**
     * The knob travels h - 22 px: knobY = y + 3 + (h - 22) * value / max, so at value max a 100 px
     * bar puts the knob top at y + 81. No knob is drawn when max is 0 or less.
     */
    public final void drawScrollBar(int x, int y, int h, int max, int value) {
        int trackH = h - 6 - 16;
        fillRectColor(8537605, x - 1, y + 1, 3, h - 2);
        fillRectColor(8537605, x - 3, y + 2, 7, h - 4);
        drawRoundBox(14394210, x - 4, y, 8, h - 1, 9, 9);
        drawRoundBox(12749902, x - 1, y + 3, 2, h - 7, 3, 3);
        fillRectColor(12749902, x, y + 3, 1, h - 6);
        if (max > 0) {
            int knobY = y + 3 + trackH * value / max;
            fillRectColor(6944247, x - 1, knobY + 1, 3, 14);
            drawRoundBox(46576, x - 2, knobY, 4, 15, 7, 7);
            fillRectColor(46576, x - 1, knobY + 11, 3, 4);
            fillRectColor(16777215, x, knobY + 2, 1, 2);
            fillRectColor(55551, x + 1, knobY + 9, 1, 1);
            fillRectColor(55551, x, knobY + 11, 1, 1);
            fillRectColor(32511, x + 1, knobY + 10, 1, 3);
            fillRectColor(32511, x, knobY + 12, 1, 2);
        }
    }

    // fills the area with a cached solid-color tile, allowing alpha colors
    public final void drawGlyphBox(int x, int y, int w, int h, int color, Graphics g) {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        int slot;
        // Looks for a cached tile of exactly this colour.
        for (slot = 0; slot < this.glyphCount; slot++) {
            if (this.glyphImages[slot] != null && color == this.glyphColors[slot]) {
                break;
            }
        }
        // A miss overwrites the next entry in turn with a fresh 16 px RGB image built with alpha,
        // so the colour's top byte is its opacity.
        if (slot >= this.glyphCount) {
            slot = this.glyphNext++;
            if (this.glyphNext >= this.glyphCount) {
                this.glyphNext = 0;
            }
            this.glyphColors[slot] = color;
            int pixels[] = new int[this.glyphSize * this.glyphSize];
            for (int i = pixels.length - 1; i >= 0; i--) {
                pixels[i] = this.glyphColors[slot];
            }
            this.glyphImages[slot] = Image.createRGBImage(pixels, this.glyphSize, this.glyphSize, true);
        }
        g.setClip(x, y, w, h);
        // Tiles cover the area in 16 px steps from the bottom right, and the clip cuts the last
        // row and column to size: a 40 px width uses columns 0 to 2.
        for (int gy = (h - 1) / this.glyphSize; gy >= 0; gy--) {
            for (int gx = (w - 1) / this.glyphSize; gx >= 0; gx--) {
                drawImage(this.glyphImages[slot], x + gx * this.glyphSize, y + gy * this.glyphSize, 20, 0);
            }
        }
        g.setClip(clipX, clipY, clipW, clipH);
    }

    /**
     * With fromByte set, a negative value is taken as an unsigned byte. Otherwise it is taken as an
     * unsigned 16-bit value, so -1 becomes 65535.
     */
    public static int readUnsigned(int value, boolean fromByte) {
        if (fromByte) {
            if (value < 0) {
                return value + 256;
            }
            return value;
        }
        if (value < 0) {
            return value + 65536;
        }
        return value;
    }

    // Play: the state that the canvas, the loading and the shop read and write.

    static Session session = new Session();
    /**
     * Party slots; a null slot holds no hero.
     */
    static Hero[] heroes = new Hero[3];
    static Player player;
    static App app;
    /**
     * The engine's sub-state in play: 0 the place, 1 the in-game menu, 2 saving, -40 the shop.
     * showNotify sets 127 after a pause and keeps the value it replaced in resumeState.
     */
    int eventId;
    /**
     * Saved as four header bytes, low byte first.
     */
    int gold;
    int heroCount;
    /**
     * Soft-key marks drawn by drawBanners, [0] at the bottom left and [1] at the bottom right;
     * they must be set before drawBanners draws them.
     */
    Image[] icons;
    int loadMode;
    int loadStep;
    int nextMode;
    /**
     * Place names from data/other/place.t, indexed by session.mapIndex.
     */
    StringBuffer[] placeNames;
    /**
     * 0 when no save is showing; otherwise counts frames from 1, and update ends the save screen
     * after 10.
     */
    int progress;
    private byte[] defaultSave;
    /**
     * One item list per kind, three kinds; each entry is a short[] {kind, id, count, data...}.
     */
    private Vector[] items = {new Vector(), new Vector(), new Vector()};
    private Image mapTiles16;
    /**
     * Rows in cursor order: handleKey saves at 0, opens the shop at 1, calls gameCanvas.showAbout
     * at 2 and exits at 3.
     */
    private static final String[] PLAY_MENU = {"\u4fdd\u5b58\u8fdb\u5ea6", "\u77ed\u4fe1\u5546\u57ce", "\u5e2e  \u52a9", "\u9000  \u51fa"};

    /**
     * The first set-up, run at the music prompt: the save header (record 7), the UI images, the
     * place names, the billing and the shop's record.
     */
    final void prepare() {
        loadSaveData();
        loadUiImages();
        // readStrings starts at readPos, so it is reset first.
        this.readPos = 0;
        placeNames = readStrings(readResource("data/other/place.t", -1, false));
        app = new App();
        player = new Player(this);
        // Closes the record store that loadSaveData opened.
        accessRecord(0, null, 4);
    }

    /**
     * Continue was chosen: the saved party is read, so the slot screen can show it.
     */
    final void prepareLoad() {
        readParty();
    }

    /**
     * The heroes marked in saveData[8] (bit n for slot n), with their levels from record 1; a
     * hero whose record is still unwritten is level 1.
     */
    final void readParty() {
        byte[] levels = accessRecord(1, null, 1);
        for (int slot = 0; slot < heroes.length; slot++) {
            // A levels[0] of -1 is record 1's unwritten mark, so each hero then starts at level 1.
            // With the default header saveData[8] is 1, so only slot 0 holds a hero.
            heroes[slot] = (saveData[8] & 1 << slot) == 0 ? null : new Hero(levels[0] == -1 ? 1 : levels[slot]);
        }
    }

    /**
     * A copy of the save header a new game starts from.
     */
    final byte[] newGameData() {
        byte[] data = new byte[defaultSave.length];
        System.arraycopy(defaultSave, 0, data, 0, data.length);
        return data;
    }

    /**
     * Loading has ended: the canvas goes to play on the place, with the play music (track 1); with
     * banner set, the place's name is shown in the middle first.
     */
    final void enterGame(boolean banner) {
        gameCanvas.state = 30;
        gameCanvas.playTrack(1, false);
        eventId = 0;
        hintText = null;
        if (banner) {
            session.step = 0;
            // The place name starts 176 px below its resting row, and update eases it up.
            session.offsetY = 176;
            session.active = true;
        }
    }

    /**
     * The canvas was hidden. Play stops while the canvas is paused (state 100); the shop's SMS
     * dialog leaves it running.
     */
    final void pause() {
        if (gameCanvas.state == 100) {
            session.active = false;
        }
    }

    /**
     * Runs once per frame of play; while the shop is open it takes over completely.
     */
    final void update() {
        if (eventId == -40) {
            ShopMenu.getInstance(this).advance();
            return;
        }
        if (eventId == 127) {
            // Back from a pause: the sub-state that showNotify put aside comes back, and so does
            // the current track.
            eventId = gameCanvas.resumeState;
            gameCanvas.playTrack(gameCanvas.music.currentId, true);
            session.resume();
        }
        if (!session.active) {
            return;
        }
        session.timer++;
        // The place's name rests in the middle for 30 frames, then slides up under the top bar.
        if (session.step < 30) {
            session.step++;
        } else {
            // Eases by a third per frame: 176, 118, 79, 53, 36, 24, 16, 11, 8, 6, 4, 3, 2, 0.
            session.offsetY = adjustStep(session.offsetY, 3, false);
        }
        // The save bar fills in 10 frames, then play goes on with a message.
        if (progress > 0 && ++progress > 10) {
            progress = 0;
            eventId = 0;
            showMessage("\u4fdd\u5b58\u6e38\u620f\u6210\u529f\u3002", -1);
        }
    }

    /**
     * The left soft key (-6) on the place opens the menu at its first row; in the menu, up and
     * down move the selection with wrap, the right soft key (-7) closes it and confirm runs the
     * selected row. Every key not sent to the shop is consumed at the end.
     */
    final void handleKey(int key) {
        if (eventId == -40) {
            ShopMenu.getInstance(this).handleKey(key);
            return;
        }
        if (eventId == 0 && key == -6) {
            eventId = 1;
            cursors[0][0] = 0;
        } else if (eventId == 1) {
            if (isVerticalKey(key)) {
                // The key itself is the direction: -1 moves up, -2 down.
                cursors[0][0] = moveCursor(cursors[0][0], 0, PLAY_MENU.length - 1, key);
            } else if (key == -7) {
                eventId = 0;
            } else if (isConfirmKey(key)) {
                if (cursors[0][0] == 0) {
                    eventId = 2;
                    // The save is written at once; the bar counted by update only shows it.
                    saveProgress();
                    progress = 1;
                } else if (cursors[0][0] == 1) {
                    ShopMenu.getInstance(this).open(0, 0, true);
                } else if (cursors[0][0] == 2) {
                    session.active = false;
                    gameCanvas.showAbout(true);
                } else {
                    // Cancelling the exit prompt goes to the title menu, so it is set up first,
                    // with the menu music.
                    gameCanvas.loadCg();
                    showTitleMenu();
                    gameCanvas.requestExit();
                }
            }
        }
        clearKey();
    }

    /**
     * Map layers A and C are drawn first, and with the shop open only the shop is painted over
     * them. Otherwise the place banner, the party panel with up to three portraits 56 px apart,
     * the gold, and the menu or save screen follow, with the banners last.
     */
    final void paintGame(Graphics g) {
        if (mapTiles16 == null) {
            mapTiles16 = loadImage("data/map/tile");
        }
        drawLayer(mapLayerA);
        drawLayer(mapLayerC);
        if (eventId == -40) {
            ShopMenu.getInstance(this).paint();
            return;
        }
        drawPanelWide(60, 30 + session.offsetY, 120, 18);
        // Anchor 17 is TOP|HCENTER, centring the name on the 240 px screen.
        drawString(placeNames[session.mapIndex].toString(), 120, 31 + session.offsetY, 17, 0, 0);
        drawPanel(4, 234, 232, 66);
        for (int slot = 0; slot < heroes.length; slot++) {
            if (heroes[slot] != null) {
                drawPortrait(slot, 10 + slot * 56, 236, 50, 60, false);
                drawString(heroes[slot].getLevel() + "\u7ea7", 35 + slot * 56, 298, 33, 0, 0);
            }
        }
        drawString("\u91d1\u5e01", 228, 240, 24, 0, 0);
        // Palette 14 for the amount, right-aligned at x 228 by anchor 24 (TOP|RIGHT).
        drawString(gold + "", 228, 262, 24, 14, 0);
        if (eventId == 1) {
            drawOptionList(PLAY_MENU, 70, 90, 100, 16, 0, 0, cursors[0][0], false);
            moveBars();
        } else if (eventId == 2) {
            gameCanvas.drawSaveLoad(true);
        }
        // The left mark is hidden while saving and the right one shown only with the menu.
        drawBanners(eventId != 2, eventId == 1);
    }

    /**
     * Draws one map layer cell by cell from the 16 px tiles of data/map/tile; -1 is an empty cell.
     */
    private void drawLayer(byte[][] layer) {
        for (int row = 0; row < layer.length; row++) {
            for (int col = 0; col < layer[row].length; col++) {
                if (layer[row][col] >= 0) {
                    // Tiles lie in one row of the tile image, so tile n starts at x n * 16; tile
                    // values are bytes, so 0 to 127.
                    drawRegion(mapTiles16, layer[row][col] * 16, 0, 16, 16, col * 16, row * 16, 20, 0, graphics);
                }
            }
        }
    }

    /**
     * The top banner with the pending message (see drawHintBar), then the soft-key marks at the
     * bottom corners: icons[0] left, icons[1] right.
     */
    final void drawBanners(boolean left, boolean right) {
        if (hintText != null) {
            drawPanelWide(4, 5, 232, 18);
            drawHintBar(hintText, 0, 0, 240, 30, 0);
        }
        if (left) {
            drawImage(icons[0], 0, 320, 36, 0);
        }
        if (right) {
            drawImage(icons[1], 240, 320, 40, 0);
        }
    }

    /**
     * Puts a message on the top banner: it slides in, rests, slides out and clears itself. The
     * second argument is not used.
     */
    final void showMessage(String text, int unused) {
        this.hintText = text;
        this.phase = 0;
        this.hintX = 240;
        this.textTargetX = 9;
    }

    /**
     * The hero's face (pose slot of the brow sprite) centred in the box, framed when asked.
     */
    final void drawPortrait(int slot, int x, int y, int w, int h, boolean framed) {
        if (framed) {
            drawBox(x, y, w, h, 1);
        }
        loadBrow();
        drawPoseSimple(browSprite.image, browSprite.tileIndex, browSprite.frameTables, slot, x + w / 2, y + h / 2, 0);
    }

    /**
     * Draws the current frame of sequence seq and steps it: each frame is {pose, ticks}. At the
     * last frame it stays, unless loop is set.
     */
    final void drawAnimation(TileMap map, short[] frame, short[] step, int slot, int seq, int x, int y, int flip, boolean loop) {
        short[][] frames = map.animTables[seq];
        drawPoseSimpleShort(map.image, map.tileIndex, map.frameTables, frames[frame[slot]][0], x, y, flip);
        // Each frame lasts its tick count: a frame {3, 2} shows pose 3 for two calls before moving
        // on.
        if (++step[slot] >= frames[frame[slot]][1]) {
            step[slot] = 0;
            if (frame[slot] < frames.length - 1) {
                frame[slot]++;
            } else if (loop) {
                frame[slot] = 0;
            }
        }
    }

    /**
     * The title menu comes up (over the intro's end, or under the exit prompt from play), with the
     * menu music, track 0.
     */
    static void showTitleMenu() {
        gameCanvas.showMenu(-1);
        gameCanvas.playTrack(0, false);
    }

    /**
     * Adds count to the stack of item id of that kind, or starts one; a stack holds 99 at most.
     * An entry is {kind, id, count, data...}.
     */
    final void addAmount(int kind, int id, int count) {
        int slot = findItem(kind, id);
        if (slot == -1) {
            // The 99 cap applies to a new stack too; a stack of 95 plus 10 holds 99.
            items[kind].addElement(new short[] {(short) kind, (short) id, (short) Math.min(count, 99)});
        } else {
            short[] item = getItem(kind, slot);
            item[2] = (short) Math.min(item[2] + count, 99);
        }
    }

    /**
     * Equipment does not stack: each piece is an entry of its own, its data after the count.
     */
    final void addEquipment(int kind, int id, short[] data) {
        short[] item = new short[3 + data.length];
        item[0] = (short) kind;
        item[1] = (short) id;
        item[2] = 1;
        System.arraycopy(data, 0, item, 3, data.length);
        items[kind].addElement(item);
    }

    /**
     * Returns the first entry with that id; for equipment that is the first of possibly several
     * pieces.
     */
    final int findItem(int kind, int id) {
        for (int slot = 0; slot < items[kind].size(); slot++) {
            if (getItem(kind, slot)[1] == id) {
                return slot;
            }
        }
        return -1;
    }

    final short[] getItem(int kind, int slot) {
        return (short[]) items[kind].elementAt(slot);
    }

    /**
     * Writes every item to record 11 as shorts: per entry its length, then the entry; a length of
     * 0 ends the list.
     */
    final void saveItems() {
        // size starts at 1 for the closing 0, which the new array already holds. Entries of 3 and
        // 5 shorts give 11 shorts, 22 bytes.
        int size = 1;
        for (int kind = 0; kind < items.length; kind++) {
            for (int slot = 0; slot < items[kind].size(); slot++) {
                size += 1 + getItem(kind, slot).length;
            }
        }
        short[] flat = new short[size];
        int pos = 0;
        for (int kind = 0; kind < items.length; kind++) {
            for (int slot = 0; slot < items[kind].size(); slot++) {
                short[] item = getItem(kind, slot);
                flat[pos++] = (short) item.length;
                System.arraycopy(item, 0, flat, pos, item.length);
                pos += item.length;
            }
        }
        // setRecord replaces record 11 whole, at the new length.
        accessRecord(11, writeShorts(flat), 2);
    }

    /**
     * Reads the items back from record 11; an unwritten record (first short negative) holds none.
     */
    final void loadItems() {
        for (int kind = 0; kind < items.length; kind++) {
            items[kind].removeAllElements();
        }
        short[] flat = readShorts(accessRecord(11, null, 1));
        // Each step skips the length short and its entry; the closing 0, or the negative first
        // short of a record still holding its unwritten mark, stops the loop.
        for (int pos = 0; pos < flat.length && flat[pos] > 0; pos += 1 + flat[pos]) {
            short[] item = new short[flat[pos]];
            System.arraycopy(flat, pos + 1, item, 0, item.length);
            // The entry's stored kind, its first value, picks its list.
            items[item[0]].addElement(item);
        }
    }

    /**
     * The play save: the place and the gold (low byte first) in the header, record 7, the hero
     * levels in record 1, and the items.
     */
    final void saveProgress() {
        saveData[0] = (byte) session.mapIndex;
        // Gold 300 is stored as 44, 1, 0, 0.
        saveData[1] = (byte) gold;
        saveData[2] = (byte) (gold >> 8);
        saveData[3] = (byte) (gold >> 16);
        saveData[4] = (byte) (gold >>> 24);
        accessRecord(7, saveData, 2);
        byte[] levels = new byte[heroes.length];
        for (int slot = 0; slot < heroes.length; slot++) {
            if (heroes[slot] != null) {
                levels[slot] = heroes[slot].level;
            }
        }
        accessRecord(1, levels, 2);
        saveItems();
        // Closes the store after the three writes.
        accessRecord(0, null, 4);
    }

    /**
     * Revive in place: back to full health.
     */
    final void finishTurn() {
        health = 100;
    }
}
