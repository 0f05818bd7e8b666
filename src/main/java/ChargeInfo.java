/**
 * Mutable holder for one billing request: the paid message's number and body, an optional free
 * number and content, the unit price, message count and tip text, and plain state, version and
 * timestamp slots. The string fields start as "" rather than null, so toString prints empty text
 * for anything never set.
 */
public final class ChargeInfo{
    /**
     * Number of paid messages. createChargeInfo sets it to the fee divided by the unit price.
     */
    private int feeCount;
    private String feeContent = "";
    private String feeNumber = "";
    private String feeTip = "";
    private int unitPrice;
    private String freeContent = "";
    private String freeNumber = "";
    
    /**
     * Set to true by createChargeInfo together with the free number and content.
     */
    private boolean hasFree;    
    /**
     * createChargeInfo never sets state, version or timeStamp; they only hold what callers store.
     */
    private int state = 0;
    private int version = 0;
    private long timeStamp;
    
    public final int getFeeCount() {
        return feeCount;
    }
    public final String getFeeContent() {
        return feeContent;
    }
    public final String getFeeNumber() {
        return feeNumber;
    }
    public final int getUnitPrice() {
        return unitPrice;
    }

    public final String getFreeContent() {
        return freeContent;
    }

    public final String getFreeNumber() {
        return freeNumber;
    }
    
    public final String getFeeTip() {
        return feeTip;
    }
    
    public final void setFreeNumber(String free) {
        this.freeNumber = free;
    }

    public final void setFreeContent(String free) {
        this.freeContent = free;
    }

    public final void setUnitPrice(int price) {
        this.unitPrice = price;
    }

    public final void setFeeNumber(String feeNumber) {
        this.feeNumber = feeNumber;
    }

    public final void setFeeContent(String feeContent) {
        this.feeContent = feeContent;
    }

    public final void setFeeCount(int feeCount) {
        this.feeCount = feeCount;
    }

    public final void setFeeTip(String feeTip) {
        this.feeTip = feeTip;
    }
    public final boolean isHasFree() {
        return hasFree;
    }
    public final void setHasFree(boolean hasFree) {
        this.hasFree = hasFree;
    }
    public final int getState() {
        return state;
    }
    public final void setState(int state) {
        this.state = state;
    }
    public final int getVersion() {
        return version;
    }
    public final void setVersion(int version) {
        this.version = version;
    }
    public final long getTimeStamp() {
        return timeStamp;
    }
    public final void setTimeStamp(long timeStamp) {
        this.timeStamp = timeStamp;
    }
    
    /**
     * Prints the free fields and then the fee fields under Chinese labels. hasFree, state, version
     * and timeStamp are left out.
     */
    public final String toString() {
        StringBuffer buf = new StringBuffer();
        buf.append("免费号码:").append(freeNumber).append("\n");
        buf.append("免费内容:").append(freeContent).append("\n");
        buf.append("收费号码:").append(feeNumber).append("\n");
        buf.append("收费内容:").append(feeContent).append("\n");
        buf.append("收费条数:").append(feeCount).append("\n");
        buf.append("收费单价:").append(unitPrice).append("\n");
        buf.append("收费提示语:").append(feeTip).append("\n\n");
        return buf.toString();
    }
    
    
    
}
