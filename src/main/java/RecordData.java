/**
 * One SMS purchase as ShopMenu.saveRecord keeps it: count is the number of messages sent for it,
 * and the other fields describe the charge.
 */
public final class RecordData {

    /**
     * Messages sent in the latest attempt; once it reaches the version given to
     * ShopMenu.saveRecord, only this field is stored, as ShopTest's round trip shows with count 2
     * at version 2.
     */
    private int count;
    /**
     * Raised by one on each paid attempt that starts from the loaded record, so it counts the
     * charge's paid purchases.
     */
    private int id;
    /**
     * The string fields start as empty strings, so their getters never give null unless a setter
     * was passed null.
     */
    private String name = "";
    private String code = "";
    private String number = "";
    private int price;
    private String title = "";
    private String text = "";
    /**
     * True only when every message of the charge was sent.
     */
    private boolean paid;
    private int state;
    /**
     * Milliseconds from System.currentTimeMillis at the attempt; ShopTest compares it to tell
     * whether a cancel wrote anything.
     */
    private long time;

    public final int getCount() { return count; }
    public final void setCount(int count) { this.count = count; }
    public final int getId() { return id; }
    public final void setId(int id) { this.id = id; }
    public final String getName() { return name; }
    public final void setName(String name) { this.name = name; }
    public final String getCode() { return code; }
    public final void setCode(String code) { this.code = code; }
    public final String getNumber() { return number; }
    public final void setNumber(String number) { this.number = number; }
    public final int getPrice() { return price; }
    public final void setPrice(int price) { this.price = price; }
    public final String getTitle() { return title; }
    public final void setTitle(String title) { this.title = title; }
    public final String getText() { return text; }
    public final void setText(String text) { this.text = text; }
    public final boolean isPaid() { return paid; }
    public final void setPaid(boolean paid) { this.paid = paid; }
    public final int getState() { return state; }
    public final void setState(int state) { this.state = state; }
    public final long getTime() { return time; }
    public final void setTime(long time) { this.time = time; }
}
