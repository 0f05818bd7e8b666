/*
 * Tests run in name order on one MIDlet, each continuing from the last: from play, the shop is
 * opened through the in-game menu, an item's page is confirmed, and the SMS dialog's commands are
 * invoked directly on the test thread. Progress is read through the private byte fields stage and
 * menuState; stage 3 follows a finished dialog, and stage -1 with menuState 0 is the list.
 * Purchases are looked up by the ids 406, 095 and 01 at version 2, which is feeCount plus one for
 * the single-message charge.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;

/**
 * The SMS shop opened from play, and the purchase behind it through SmsDialog and the billing
 * stand-in: unpaid, cancelled, and (by the test's own call) paid.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
@RunWith(InMidlet.class)
public class ShopTest {

    static int stage() throws Exception {
        // The fields are bytes, so reflection returns a Byte.
        return ((Byte) Phone.field(ShopMenu.getInstance(Phone.canvas.engine), "stage")).intValue();
    }

    static int menuState() throws Exception {
        return ((Byte) Phone.field(ShopMenu.getInstance(Phone.canvas.engine), "menuState")).intValue();
    }

    static void openShop() throws Exception {
        Phone.key(-6);
        Phone.key(-2);
        Phone.key(-6);
        // eventId -40 is the shop open over play.
        assertEquals(-40, Phone.canvas.engine.eventId);
    }

    /** From the list: the item's page, confirm, and the SMS dialog that comes up. */
    static SmsDialog dialogFor(int item) throws Exception {
        // Presses down from the current cursor until it reaches item; this assumes the cursor is
        // not already past it.
        for (int i = BattleEngine.cursors[0][0]; i < item; i++) {
            Phone.key(-2);
        }
        Phone.key(-6);
        assertEquals(1, menuState());
        // Painting the item page once runs its drawing code before confirming.
        Phone.screen();
        Phone.key(-6);
        Phone.until("the SMS dialog", new Phone.Check() {
            public boolean holds() {
                return Display.getDisplay(RPGMIDlet.instance).getCurrent() instanceof SmsDialog;
            }
        });
        return (SmsDialog) Display.getDisplay(RPGMIDlet.instance).getCurrent();
    }

    static void waitForList() throws Exception {
        Phone.until("the list", new Phone.Check() {
            public boolean holds() throws Exception {
                return stage() == -1 && menuState() == 0;
            }
        });
    }

    @Test
    public void a_unpaidPurchaseFailsAndTheShopClosesBackToPlay() throws Exception {
        Phone.toPlay();
        BattleEngine engine = Phone.canvas.engine;
        openShop();
        // Seven presses down bring the cursor round to item 0.
        for (int i = 0; i < 7; i++) {
            Phone.key(-2);
        }
        assertEquals(0, BattleEngine.cursors[0][0]);
        SmsDialog dialog = dialogFor(0);
        assertEquals("\u8d2d\u4e70\u91d1\u5e01", dialog.getTitle());
        // Without a paid answer, no message goes out: the record keeps count 0, stays unpaid and
        // holds the charge's number, and gold stays 0.
        dialog.commandAction(dialog.confirm, dialog);
        assertEquals(3, stage());
        assertEquals(0, engine.gold);
        RecordData record = ShopMenu.loadRecord("406", "095", "01", null, 2);
        assertEquals(0, record.getCount());
        assertFalse(record.isPaid());
        assertEquals("10669900", record.getNumber());
        Thread.sleep(200);
        assertTrue(Phone.canvas.isShown());
        // Two presses of -7 return to the list, and a third closes the shop back to the in-game
        // menu.
        Phone.key(-7);
        Phone.key(-7);
        assertEquals(0, menuState());
        Phone.key(-7);
        assertEquals(1, engine.eventId);
    }

    @Test
    public void b_cancelInTheDialogSendsNothing() throws Exception {
        Phone.key(-6);
        long time = ShopMenu.loadRecord("406", "095", "01", null, 2).getTime();
        SmsDialog dialog = dialogFor(0);
        dialog.commandAction(dialog.cancel, dialog);
        assertEquals(3, stage());
        // Cancel skips the purchase, so the stored record, and its time, stay unchanged.
        assertEquals(time, ShopMenu.loadRecord("406", "095", "01", null, 2).getTime());
        Phone.key(-7);
        Phone.key(-7);
    }

    @Test
    public void c_paidPurchasesGrantTheItemSaveAndReachTheGift() throws Exception {
        BattleEngine engine = Phone.canvas.engine;
        // answerPaid is reset in finally, so later tests see unpaid sends again.
        OperatorBilling.answerPaid(true);
        try {
            SmsDialog dialog = dialogFor(0);
            dialog.commandAction(dialog.confirm, dialog);
            waitForList();
            assertEquals(100000, engine.gold);
            byte[] header = engine.accessRecord(7, null, 1);
            assertEquals((byte) 0xa0, header[1]);
            // 100000 is 0x186A0: header[1] is 0xA0 and header[2] is 0x86; record 8's byte 8
            // becomes 2, the total spent after one purchase at fee 2.
            assertEquals((byte) 0x86, header[2]);
            assertEquals(2, engine.accessRecord(8, null, 1)[8]);
            assertTrue(ShopMenu.loadRecord("406", "095", "01", null, 2).isPaid());
            // the second purchase brings the total to 4: the first gift tier
            dialog = dialogFor(1);
            dialog.commandAction(dialog.confirm, dialog);
            waitForList();
            assertEquals(127, BattleEngine.player.damageTable2[1]);
            assertEquals(1, BattleEngine.player.damageTable2[4]);
            assertEquals(3, engine.getItem(2, engine.findItem(2, 1))[2]);
            assertEquals(1, engine.getItem(2, engine.findItem(2, 23))[2]);
            engine.loadItems();
            // After loadItems rebuilds the items, item 3 still shows a count of 3.
            assertEquals(3, engine.getItem(2, engine.findItem(2, 3))[2]);
            // a one-time item already bought is refused
            Phone.key(-6);
            assertEquals("\u5df2\u8d2d\u4e70", engine.hintText);
            assertEquals(0, menuState());
        } finally {
            OperatorBilling.answerPaid(false);
        }
    }

    @Test
    public void d_stonesStopAt99() throws Exception {
        BattleEngine engine = Phone.canvas.engine;
        // Item 23 holds 1 after the previous test, so adding 97 gives 98; buying more stones is
        // then refused, with the list left at stage -1.
        engine.addAmount(2, 23, 97);
        assertEquals(98, engine.getItem(2, engine.findItem(2, 23))[2]);
        Phone.key(-2);
        Phone.key(-6);
        Phone.key(-6);
        assertEquals("\u6570\u91cf\u4e0a\u9650\uff0c\u65e0\u6cd5\u653e\u5165\u3002", engine.hintText);
        assertEquals(-1, stage());
        engine.addAmount(2, 23, 5);
        assertEquals(99, engine.getItem(2, engine.findItem(2, 23))[2]);
        // A further 5 caps the count at 99, and nothing spills into category 1.
        assertEquals(-1, engine.findItem(1, 23));
    }

    @Test
    public void e_recordRoundTrip() {
        RecordData record = new RecordData();
        record.setCount(1);
        record.setId(7);
        record.setName("n");
        record.setCode("c");
        record.setNumber("1");
        record.setPrice(2);
        record.setTitle("t");
        record.setText("x");
        record.setPaid(true);
        record.setState(3);
        record.setTime(99L);
        // Count 1 is below version 2, so every field is written and read back.
        ShopMenu.saveRecord(record, "111", "222", "33", null, 2);
        RecordData back = ShopMenu.loadRecord("111", "222", "33", null, 2);
        assertEquals(7, back.getId());
        assertEquals("x", back.getText());
        assertTrue(back.isPaid());
        assertEquals(99L, back.getTime());
        // at the version, only the count is kept
        record.setCount(2);
        ShopMenu.saveRecord(record, "111", "222", "33", null, 2);
        back = ShopMenu.loadRecord("111", "222", "33", null, 2);
        assertEquals(2, back.getCount());
        // Count 2 equals the version, so only the count is stored and id reads back as 0.
        assertEquals(0, back.getId());
    }
}
