/*
 * Tests run in name order on one MIDlet, starting from a new game in play, each continuing from
 * the last: saving from the in-game menu, opening help and leaving it, hiding and showing the
 * canvas, and declining the exit prompt. The in-game menu is eventId 1, and its entries are
 * reached by cursor moves.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;

/**
 * Play (canvas state 30): the place and its in-game menu, saving, help and back, pause and resume,
 * and the exit prompt.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
@RunWith(InMidlet.class)
public class PlayTest {

    @Test
    public void a_saveInPlayShowsTheSaveScreenAndWritesTheHeader() throws Exception {
        Phone.toPlay();
        final BattleEngine engine = Phone.canvas.engine;
        engine.gold = 500;
        int[] screen = Phone.screen();
        // the first tile of the place: the map is drawn
        int[] tile = new int[1];
        // Tiles are taken 16 pixels apart in the tile image, so the index times 16 is the tile's
        // left column; its top pixel must match the screen at (0, 226).
        engine.loadImage("data/map/tile").getRGB(tile, 0, 1, engine.mapLayerA[14][0] * 16, 0, 1, 1);
        assertEquals(tile[0] & 0xffffff, Phone.pixel(screen, 0, 226));
        Phone.key(-6);
        assertEquals(1, engine.eventId);
        Phone.key(-6);
        assertEquals(2, engine.eventId);
        screen = Phone.screen();
        assertEquals(0xdaa50c, Phone.pixel(screen, 62, 290));
        Phone.until("the end of the save", new Phone.Check() {
            public boolean holds() {
                return engine.eventId == 0;
            }
        });
        assertEquals("\u4fdd\u5b58\u6e38\u620f\u6210\u529f\u3002", engine.hintText);
        byte[] header = engine.accessRecord(7, null, 1);
        assertEquals(0, header[0]);
        // 500 is 0x1F4: the low byte 0xF4 goes in header[1] and 1 in header[2]; header[8] is 1,
        // the bit of the single hero.
        assertEquals((byte) 500, header[1]);
        assertEquals(1, header[2]);
        assertEquals(1, header[8]);
    }

    @Test
    public void b_helpInPlayReturnsToPlayAsItWas() throws Exception {
        BattleEngine engine = Phone.canvas.engine;
        Phone.key(-6);
        Phone.key(-2);
        Phone.key(-2);
        Phone.key(-6);
        assertEquals(60, Phone.canvas.state);
        assertEquals(4, Phone.subState());
        // Help leaves play inactive; going back resumes it with the in-game menu still open at
        // entry 2.
        assertFalse(BattleEngine.session.active);
        Phone.key(-7);
        assertEquals(30, Phone.canvas.state);
        assertTrue(BattleEngine.session.active);
        assertEquals(2, BattleEngine.session.mode);
        assertEquals(1, engine.eventId);
        assertEquals(2, BattleEngine.cursors[0][0]);
    }

    @Test
    public void c_pauseAndResume() throws Exception {
        BattleEngine engine = Phone.canvas.engine;
        Phone.hide();
        assertEquals(100, Phone.canvas.state);
        assertFalse(BattleEngine.session.active);
        int timer = BattleEngine.session.timer;
        Thread.sleep(200);
        // While hidden (state 100), the session timer must not advance; after showing, it must
        // move past the saved value.
        assertEquals(timer, BattleEngine.session.timer);
        Phone.show();
        assertEquals(30, Phone.canvas.state);
        assertEquals(1, engine.eventId);
        assertTrue(BattleEngine.session.active);
        assertTrue(BattleEngine.session.timer > timer);
    }

    @Test
    public void d_exitPromptFromPlay() throws Exception {
        Phone.key(-2);
        assertEquals(3, BattleEngine.cursors[0][0]);
        Phone.key(-6);
        assertEquals(101, Phone.canvas.state);
        Phone.screen();
        // -7 declines the prompt and lands on the main menu, not back in play.
        Phone.key(-7);
        assertEquals(60, Phone.canvas.state);
        assertEquals(0, Phone.subState());
    }
}
