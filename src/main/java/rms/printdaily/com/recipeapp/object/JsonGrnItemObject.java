/*
 * Describes one received item with its code, quantity, unit, label count and expiry, plus print
 * and reject flags.
 */
package rms.printdaily.com.recipeapp.object;

public class JsonGrnItemObject {
    public String id;
    public String receivingItemId;
    public String itemId;
    public String code;
    public String description;
    public Double quantity;
    public String uomName;
    public String uomId;
    /**
     * The label count is held as text, so any numeric use needs parsing first.
     */
    public String noOfLabel;
    public String expiryDate;

    public boolean labelPrintOption;

    public boolean isRejected;
    public String rejectRemark;
    public boolean isPrinted;
}
