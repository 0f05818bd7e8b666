/*
 * Tests run in name order on one shared MIDlet, each starting where the previous one left it: a
 * new game is loaded and saved, then continued from the menu, then a new game over that save is
 * declined, and finally the header bytes and hero bits are checked directly. State 20 is loading,
 * 30 play, 60 the main menu and 101 the exit prompt.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;

/**
 * New game and continue from the main menu: the loading screen, the background load, the saved
 * game's slot screen; then the save header layout and the hero bits.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
@RunWith(InMidlet.class)
public class LoadTest {

    @Test
    public void a_newGameLoadsTheFirstPlaceWithOneHero() throws Exception {
        Phone.toMenu();
        GameCanvas canvas = Phone.canvas;
        BattleEngine engine = canvas.engine;
        // With no save yet, the cursor starts on entry 1, and -6 there starts the new game.
        assertEquals(1, BattleEngine.cursors[0][0]);
        Phone.key(-6);
        assertEquals(20, canvas.state);
        assertEquals(0, engine.loadMode);
        // The loading screen's hint is taken from the hint file: the shown text must equal one of
        // its lines.
        String hint = engine.hintText;
        engine.readPos = 0;
        StringBuffer[] hints = engine.readStrings(engine.readResource("data/other/hint.t", -1, false));
        boolean known = false;
        for (int i = 0; i < hints.length; i++) {
            known |= hints[i].toString().equals(hint);
        }
        assertTrue(known);
        Phone.waitState(30);
        // play is entered only once loading has ended and the bar has passed 60
        assertEquals(-1, engine.loadStep);
        assertEquals(61, canvas.dialogTimer);
        assertEquals(2, BattleEngine.session.mode);
        assertEquals(0, BattleEngine.session.mapIndex);
        assertEquals(1, BattleEngine.heroes[0].getLevel());
        assertNull(BattleEngine.heroes[1]);
        assertEquals(0, engine.gold);
        assertEquals(20, engine.mapLayerA.length);
        // Record 7, the save header, still starts with -1: starting a new game does not write it.
        assertEquals(-1, engine.accessRecord(7, null, 1)[0]);
    }

    @Test
    public void b_aSavedGameContinuesAtItsPlaceWithItsGold() throws Exception {
        final BattleEngine engine = Phone.canvas.engine;
        // The values set here are what the save below must store and what continuing must restore.
        BattleEngine.session.mapIndex = 2;
        engine.gold = 1234;
        Phone.key(-6);
        Phone.key(-6);
        Phone.until("the save", new Phone.Check() {
            public boolean holds() {
                return engine.eventId == 0;
            }
        });
        // back to the title: the exit prompt's right soft key
        Phone.key(-6);
        Phone.key(-1);
        Phone.key(-6);
        assertEquals(101, Phone.canvas.state);
        Phone.key(-7);
        assertEquals(60, Phone.canvas.state);
        Thread.sleep(1800);
        // With a save present, the cursor starts on entry 0, which leads to the slot screen
        // (subState 1) with the saved hero count and place.
        assertEquals(0, BattleEngine.cursors[0][0]);
        Phone.key(-6);
        assertEquals(1, Phone.subState());
        assertEquals(1, engine.heroCount);
        assertEquals("\u53e4\u5821\u9057\u8ff9", engine.placeNames[engine.saveData[0]].toString());
        assertEquals(1, BattleEngine.heroes[0].getLevel());
        Phone.screen();
        Phone.key(-6);
        assertEquals(20, Phone.canvas.state);
        assertEquals(3, engine.loadMode);
        Phone.waitState(30);
        assertEquals(2, BattleEngine.session.mapIndex);
        assertEquals(1234, engine.gold);
        assertEquals(3, engine.mapLayerA[0][0]);
    }

    @Test
    public void c_newGameOverASaveAsksFirst() throws Exception {
        Phone.key(-6);
        Phone.key(-1);
        Phone.key(-6);
        Phone.key(-7);
        Thread.sleep(1800);
        Phone.key(-2);
        // With a save, the new game asks first (subState 2, text shown), and -7 declines, leaving
        // the menu as it was.
        assertEquals(1, BattleEngine.cursors[0][0]);
        Phone.key(-6);
        assertEquals(2, Phone.subState());
        assertNotNull(BattleEngine.textLines);
        Phone.screen();
        Phone.key(-7);
        assertEquals(0, Phone.subState());
        assertEquals(60, Phone.canvas.state);
    }

    @Test
    public void d_saveHeaderLayoutAndHeroBits() throws Exception {
        BattleEngine engine = Phone.canvas.engine;
        BattleEngine.session.mapIndex = 1;
        // 0x01020304 is stored low byte first after the place byte: header[1..4] read 4, 3, 2, 1,
        // the order BackgroundTask reassembles.
        engine.gold = 0x01020304;
        engine.saveProgress();
        byte[] header = engine.accessRecord(7, null, 1);
        assertEquals(1, header[0]);
        assertArrayEquals(new byte[] {4, 3, 2, 1}, new byte[] {header[1], header[2], header[3], header[4]});
        engine.accessRecord(1, new byte[] {3, 9, 7}, 2);
        // Byte 8 holds the hero bits: 5 is binary 101, so slots 0 and 2 get heroes, with levels 3
        // and 7 from record 1, and slot 1's byte 9 is not used.
        engine.saveData[8] = 5;
        engine.readParty();
        assertEquals(3, BattleEngine.heroes[0].getLevel());
        assertNull(BattleEngine.heroes[1]);
        assertEquals(7, BattleEngine.heroes[2].getLevel());
    }
}
