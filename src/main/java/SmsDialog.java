import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

/**
 * The SMS purchase screen. It builds the charge from the charge settings file, shows the item,
 * the charge's tip and the service phone, and asks to confirm. Confirm sends the charge's
 * messages through the operator's billing and keeps the purchase in its own record store; either
 * command gives the canvas back and tells the listener whether the purchase was paid.
 */
public final class SmsDialog extends Form implements CommandListener {

    private final MIDlet midlet;
    private final Canvas canvas;
    private final String cpId;
    private final String gameId;
    private final String actionId;
    private final String modelId;
    private final int fee;
    private final String text;
    private ChargeInfo charge;
    private Listener listener;
    final Command confirm = new Command("\u786e\u5b9a", Command.OK, 1);
    final Command cancel = new Command("\u53d6\u6d88", Command.BACK, 1);

    public SmsDialog(MIDlet midlet, Canvas canvas, String cpId, String gameId, String actionId, String modelId,
            int fee, String title, String text, String servicePhone) {
        super(title);
        this.midlet = midlet;
        this.canvas = canvas;
        this.cpId = cpId;
        this.gameId = gameId;
        this.actionId = actionId;
        this.modelId = modelId;
        this.fee = fee;
        this.text = text;
        append(text);
        try {
            // Throws IllegalArgumentException for bad ids or a fee with no charge code, and its
            // message is then shown.
            charge = ChargeCodeUtil.createChargeInfo(cpId, gameId, actionId, modelId, fee);
            append("\n" + charge.getFeeTip());
            addCommand(confirm);
        } catch (IllegalArgumentException ex) {
            // Without a charge there is nothing to confirm: only cancel is offered.
            append("\n" + ex.getMessage());
        }
        // The service phone is shown whether or not a charge could be built.
        append("\n\u5ba2\u670d\u7535\u8bdd\uff1a" + servicePhone);
        // Cancel is always added, so the form can always be left.
        addCommand(cancel);
        setCommandListener(this);
    }

    public final void setListener(Listener listener) {
        this.listener = listener;
    }

    public final void commandAction(Command command, Displayable displayable) {
        // purchase runs only on confirm, and confirm is only added once charge was built, so
        // charge is set there.
        boolean paid = command == confirm && purchase();
        // The canvas is given back before the listener is told, on either command.
        Display.getDisplay(midlet).setCurrent(canvas);
        if (listener != null) {
            listener.startPurchase(paid);
        }
    }

    /**
     * Sends the feeCount messages until one fails, then records the attempt. The record's count is
     * the number of messages sent; it stays below the version passed, so every field is kept.
     */
    private boolean purchase() {
        // One above feeCount, so any count of sent messages stays below it; for example, a
        // feeCount of 1 gives version 2.
        int version = charge.getFeeCount() + 1;
        // null when nothing is kept yet, and a fresh record then starts its id from 0.
        RecordData record = ShopMenu.loadRecord(cpId, gameId, actionId, modelId, version);
        if (record == null) {
            record = new RecordData();
        }
        // busy is set for the whole send loop and is cleared before the record is written.
        BattleEngine.app.busy = true;
        int sent = 0;
        // Stops at the first failed send, so no later message is tried.
        while (sent < charge.getFeeCount() && OperatorBilling.send(charge.getFeeNumber(), charge.getFeeContent())) {
            sent++;
        }
        BattleEngine.app.busy = false;
        // Paid only when every message went out; a partial send is still recorded, with paid
        // false.
        boolean paid = sent == charge.getFeeCount();
        record.setCount(sent);
        if (paid) {
            // id counts the paid purchases made with this charge.
            record.setId(record.getId() + 1);
        }
        // name and title both take the form's title.
        record.setName(getTitle());
        record.setCode(charge.getFeeContent());
        record.setNumber(charge.getFeeNumber());
        record.setPrice(fee);
        record.setTitle(getTitle());
        record.setText(text);
        record.setPaid(paid);
        record.setState(charge.getState());
        record.setTime(System.currentTimeMillis());
        // Every attempt is saved, whether or not it was paid.
        ShopMenu.saveRecord(record, cpId, gameId, actionId, modelId, version);
        return paid;
    }
}
