/*
 * Describes one item with a reject flag and remark, a serial number, and a boxed quantity with its
 * unit name.
 */
package rms.printdaily.com.recipeapp.object;

public class JsonDurianGrnItemObject {
    public String id;
    public String itemId;
    public boolean isRejected;
    public String rejectRemark;
    public String serialNo;
    public Double quantity;
    public String uomName;
    public String itemName;
}
