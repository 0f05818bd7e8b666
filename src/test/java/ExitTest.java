/*
 * Opens the exit prompt (state 101) from the main menu's entry 5 and confirms it; the canvas marks
 * itself exiting and drops the menu items, and within 300 ms the MIDlet is no longer current.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(InMidlet.class)
public class ExitTest {

    @Test
    public void confirmingTheExitPromptEndsTheMidlet() throws Exception {
        Phone.toMenu();
        Phone.key(-1);
        assertEquals(5, BattleEngine.cursors[0][0]);
        Phone.key(-6);
        assertEquals(101, Phone.canvas.state);
        Phone.key(-6);
        assertEquals(Boolean.TRUE, Phone.field(Phone.canvas, "exiting"));
        assertNull(BattleEngine.menuItems);
        Thread.sleep(300);
        assertFalse(org.microemu.MIDletBridge.getCurrentMIDlet() == RPGMIDlet.instance);
    }
}
