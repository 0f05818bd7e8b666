/*
 * Drives the running game through its title screens, pressing keys through Phone and checking
 * canvas state, engine fields and screen pixels after each step. The tests run in name order and
 * share one canvas, so each one starts where the one before left the state and the menu cursor.
 * Test b brings up the menu, and tests c to i walk it, moving the cursor from 1 down to 5 on the
 * way. The last three tests call engine helpers directly: record access, text wrapping and
 * resource readers, and cursor wrapping.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;

/**
 * The title flow as the MIDlet runs it: splash, music prompt, intro, main menu, help, about,
 * recommend page, exit prompt and pause; then the rules they rest on.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
@RunWith(InMidlet.class)
public class TitleFlowTest {

    @Test
    public void a_splashEndsOnTheMusicPromptWithBothIcons() throws Exception {
        GameCanvas canvas = Phone.start();
        // the slogan is wiped in under the first logo, then the two logos on their own follow
        boolean slogan = false;
        boolean logos = false;
        // Polls every 10 ms for as long as the splash state 0 lasts; each phase only has to be
        // caught once, because the |= below latches it.
        while (canvas.state == 0) {
            int step = ((Integer) Phone.field(canvas, "splashStep")).intValue();
            Object[] images = canvas.splashImages;
            slogan |= step < 0 && images != null && images[1] != null;
            logos |= step >= 10 && images != null && images[1] != null;
            Thread.sleep(10);
        }
        assertTrue(slogan);
        assertTrue(logos);
        assertNotNull(canvas.engine.icons[0]);
        assertNotNull(canvas.engine.icons[1]);
        int[] screen = Phone.screen();
        // black, with the light 是 label bottom-left
        assertEquals(0, Phone.pixel(screen, 120, 100));
        boolean label = false;
        // Scans the 20 by 20 corner at x 0 to 19, y 300 to 319, for a pixel whose green byte is
        // above 0xc0, since its exact position is not fixed.
        for (int x = 0; x < 20; x++) {
            for (int y = 300; y < 320; y++) {
                label |= (Phone.pixel(screen, x, y) & 0xff00) > 0xc000;
            }
        }
        assertTrue(label);
    }

    @Test
    public void b_promptPreparesTheEngineAndTheIntroEndsInTheMenu() throws Exception {
        GameCanvas canvas = Phone.canvas;
        // Key -7, which test g calls the right soft key, declines music on the prompt, so the
        // volume stays 0 and no player is made.
        Phone.key(-7);
        assertFalse(canvas.musicOn);
        assertEquals(0, canvas.musicVolume);
        Phone.waitState(60);
        assertNull(canvas.music.player);
        assertEquals(0, Phone.subState());
        // prepare(): UI images, two of them halved, the save header and the place names
        assertNotNull(canvas.engine.uiImages[1]);
        assertNull(canvas.engine.uiImages[10]);
        assertEquals(-1, canvas.engine.saveData[0]);
        assertEquals(3, canvas.engine.placeNames.length);
        // the menu shows once the intro's sequence has reached its last frame
        Thread.sleep(1800);
        short[] frame = (short[]) Phone.field(canvas, "cgFrame");
        assertEquals(11, frame[0]);
        int[] screen = Phone.screen();
        // the soft-key mark (icons[0]) is drawn: the frame no longer stops at the null image
        int[] mark = new int[1];
        canvas.engine.icons[0].getRGB(mark, 0, 1, 0, 0, 1, 1);
        // Masks off the alpha byte of the image pixel so it can be compared with the screen pixel.
        assertEquals(mark[0] & 0xffffff, Phone.pixel(screen, 0, 319));
    }

    @Test
    public void c_menuCursorSkipsContinueWithoutASaveAndWraps() throws Exception {
        Phone.toMenu();
        // The cursor starts on 1, because entry 0 is skipped while there is no save. Up from 1
        // wraps past 0 to 5, and down from 5 wraps back to 1.
        assertEquals(1, BattleEngine.cursors[0][0]);
        Phone.key(-1);
        assertEquals(5, BattleEngine.cursors[0][0]);
        Phone.key(-2);
        assertEquals(1, BattleEngine.cursors[0][0]);
        Phone.key(-2);
        assertEquals(2, BattleEngine.cursors[0][0]);
    }

    @Test
    public void d_soundEntryStepsTheVolumeAndTurnsMusicOnAndOff() throws Exception {
        GameCanvas canvas = Phone.canvas;
        assertEquals(2, BattleEngine.cursors[0][0]);
        // Each press steps the volume by 30 up to 90, and the next press falls to 0, which turns
        // music off.
        int[] expected = {30, 60, 90, 0};
        for (int i = 0; i < expected.length; i++) {
            Phone.key(-6);
            assertEquals(expected[i], canvas.musicVolume);
            assertEquals(expected[i] != 0, canvas.musicOn);
            // track 0 restarts at the new volume; at 0 it is stopped
            assertEquals(0, canvas.music.currentId);
            assertEquals(expected[i] != 0 ? Player.STARTED : Player.CLOSED, canvas.music.player.getState());
        }
    }

    @Test
    public void e_helpPagesTheAboutTextAndGoesBack() throws Exception {
        Phone.key(-2);
        assertEquals(3, BattleEngine.cursors[0][0]);
        Phone.key(-6);
        assertEquals(4, Phone.subState());
        assertTrue(BattleEngine.textLines.length > 13);
        // The page count is only checked after a screen is drawn. With more than 13 lines it comes
        // to 2, and key -4 goes from page 0 to 1, then wraps back to 0.
        Phone.screen();
        assertEquals(2, ((Byte) Phone.field(Phone.canvas, "pageCount")).intValue());
        Phone.key(-4);
        assertEquals(1, ((Byte) Phone.field(Phone.canvas, "pageIndex")).intValue());
        Phone.key(-4);
        assertEquals(0, ((Byte) Phone.field(Phone.canvas, "pageIndex")).intValue());
        Phone.key(-7);
        assertEquals(0, Phone.subState());
        assertEquals(3, BattleEngine.cursors[0][0]);
    }

    @Test
    public void f_aboutShowsItsPageAndGoesBack() throws Exception {
        Phone.key(-2);
        Phone.key(-6);
        assertEquals(5, Phone.subState());
        assertEquals("000-00000000", BattleEngine.textLines[3].toString());
        Phone.key(-7);
        assertEquals(0, Phone.subState());
        assertEquals(4, BattleEngine.cursors[0][0]);
    }

    @Test
    public void g_recommendPageCyclesAndTheRightSoftKeyReturns() throws Exception {
        Phone.key(-3);
        assertEquals(8, Phone.subState());
        // Four seconds is long enough for the page's animation to move on to frame 1.
        Thread.sleep(4000);
        assertEquals(1, ((Byte) Phone.field(Phone.canvas, "animFrame")).intValue());
        Phone.key(-7);
        assertEquals(0, Phone.subState());
        // Leaving the recommend page keeps state 60 and keeps the cursor on 4.
        assertEquals(60, Phone.canvas.state);
        assertEquals(4, BattleEngine.cursors[0][0]);
    }

    @Test
    public void h_exitPromptAndItsBackKey() throws Exception {
        Phone.key(-2);
        Phone.key(-6);
        assertEquals(101, Phone.canvas.state);
        Phone.key(-7);
        assertEquals(60, Phone.canvas.state);
    }

    @Test
    public void i_pauseInTheMenuWaitsForKeyZero() throws Exception {
        Phone.hide();
        assertEquals(103, Phone.canvas.state);
        Phone.show();
        // While paused in state 103, key -6 is ignored, and only KEY_NUM0 brings back state 60.
        Phone.key(-6);
        assertEquals(103, Phone.canvas.state);
        Phone.key(GameCanvas.KEY_NUM0);
        assertEquals(60, Phone.canvas.state);
    }

    @Test
    public void j_recordStoreOps() throws Exception {
        BattleEngine engine = Phone.canvas.engine;
        // Mode 2 writes and returns null, and mode 1 reads back what was stored.
        assertNull(engine.accessRecord(2, new byte[] {5, 6}, 2));
        assertArrayEquals(new byte[] {5, 6}, engine.accessRecord(2, null, 1));
        engine.accessRecord(8, new byte[] {7}, 2);
        engine.accessRecord(0, null, 3);
        // a reset marks every record unwritten but records 8 and 9
        assertEquals(-1, engine.accessRecord(2, null, 1)[0]);
        assertEquals(144, engine.accessRecord(2, null, 1).length);
        assertArrayEquals(new byte[] {7}, engine.accessRecord(8, null, 1));
        // Records differ in size: record 2 comes to 144 bytes after the reset, record 11 to 288.
        // Modes 4 and 5 on record 0 and an unknown record 99 give null.
        assertEquals(288, engine.accessRecord(11, null, 1).length);
        assertNull(engine.accessRecord(0, null, 5));
        assertNull(engine.accessRecord(0, null, 4));
        assertNull(engine.accessRecord(99, null, 1));
    }

    @Test
    public void k_wrapAndReaders() throws Exception {
        BattleEngine engine = Phone.canvas.engine;
        // With width 0 only the #n marker breaks the line. With a width of two characters, five
        // characters wrap into lines of 2, 2 and 1.
        StringBuffer[] lines = engine.wrapLines("ab#ncd", 0);
        assertEquals(2, lines.length);
        assertEquals("cd", lines[1].toString());
        lines = engine.wrapLines("\u4e00\u4e00\u4e00\u4e00\u4e00", BattleEngine.textWidth("\u4e00\u4e00"));
        assertEquals(3, lines.length);
        assertEquals("\u4e00", lines[2].toString());
        // a colour marker at the end still flushes the last line
        assertEquals("ab#6", engine.wrapLines("ab#6", 0)[0].toString());
        engine.readPos = 0;
        StringBuffer[] places = engine.readStrings(engine.readResource("data/other/place.t", -1, false));
        assertEquals("\u6797\u95f4\u5c0f\u9547", places[0].toString());
        engine.readPos = 0;
        short[][] grid = engine.readShortGrid(new byte[] {0, 2, 0, 1, 1, 2, 0, 0}, 2);
        // 258 is 1*256+2, the bytes 1, 2 read as one big-endian short.
        assertEquals(258, grid[0][0]);
        assertEquals(0, grid[1].length);
        assertNull(engine.readResource("no/such", -1, false));
        assertNull(engine.loadImageFile("other/other", 99));
    }

    @Test
    public void l_cursorWrap() {
        // Up from the minimum wraps to the maximum, and down from the maximum wraps to the
        // minimum. With a maximum of 0 the cursor at 3 stays put.
        assertEquals(5, BattleEngine.moveCursor(0, 0, 5, -1));
        assertEquals(0, BattleEngine.moveCursor(5, 0, 5, -2));
        assertEquals(3, BattleEngine.moveCursor(3, 0, 0, -2));
        byte[] bar = {0, 0};
        // Up from 0 wraps the cursor to 6. The second byte becomes 6-4+1 = 3, so a window of 4
        // rows ends on row 6.
        Phone.canvas.engine.moveCursor(bar, 0, 6, 4, -1);
        assertArrayEquals(new byte[] {6, 3}, bar);
    }
}
