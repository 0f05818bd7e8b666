/*
 * Checks ChargeCodeUtil.createChargeInfo against the charge settings resource: one call with valid
 * ids and a fee of 2 must give the expected number, content pattern, single message, price, tip
 * and free number, and each malformed argument must be refused with its own message.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * createChargeInfo on the shipped charge settings (/dcn.bin), and its error paths.
 */
@RunWith(InMidlet.class)
public class ChargeCodeUtilTest {

    @Test
    public void theShopsPriceHasACharge() {
        ChargeInfo charge = ChargeCodeUtil.createChargeInfo("406", "095", "01", null, 2);
        assertEquals("10669900", charge.getFeeNumber());
        // The content may start with either of two prefixes, so a pattern is matched; the content
        // itself is the failure message.
        assertTrue(charge.getFeeContent(), charge.getFeeContent().matches("YX0[12]406095010000001"));
        assertEquals(1, charge.getFeeCount());
        assertEquals(2, charge.getUnitPrice());
        // The fee text must appear inside the tip, not at its very start.
        assertTrue(charge.getFeeTip().indexOf("\u4fe1\u606f\u8d392\u5143") > 0);
        assertTrue(charge.isHasFree());
        assertEquals("10669901", charge.getFreeNumber());
    }

    @Test
    public void badArgumentsAreRefused() {
        refused("40", "095", "01", null, 2, "\u65e0\u6548\u5382\u5546\u3001\u6e38\u620fID\uff01");
        refused("406", "095", "1", null, 2, "\u65e0\u6548\u52a8\u4f5cID\uff01");
        refused("406", "095", "01", "12", 2, "\u65e0\u6548\u673a\u578bID\uff01");
        refused("406", "095", "01", null, 3, "\u65e0\u6548\u8ba1\u8d39\u91d1\u989d\uff01");
        refused("406", "095", "01", null, 32, "\u65e0\u6548\u8ba1\u8d39\u91d1\u989d\uff01");
        // no code in the settings for this fee
        refused("406", "095", "01", null, 6, "\u5fc5\u987b\u63d0\u4f9b\u81f3\u5c11\u4e00\u4e2a\u6536\u8d39\u4ee3\u7801\uff01");
    }

    private static void refused(String cpId, String gameId, String actionId, String modelId, int fee, String message) {
        try {
            ChargeCodeUtil.createChargeInfo(cpId, gameId, actionId, modelId, fee);
            // fail throws an AssertionError, which the catch below does not take, so an accepted
            // call fails the test.
            fail("accepted " + cpId + " " + gameId + " " + actionId + " " + modelId + " " + fee);
        } catch (IllegalArgumentException ex) {
            assertEquals(message, ex.getMessage());
        }
    }
}
