/*
 * Describes one label's item, product or semi-finished product ids, name, code and serial number,
 * with two unit pairs and an isCWM flag.
 */
package rms.printdaily.com.recipeapp.object;

public class JsonLabelObject {
    public String id;
    public String itemId;
    public String productId;
    public String semiFinishedProductId;
    public String itemName;
    public String itemCode;
    public String uomId;
    public String uomName;
    public String uomId2;
    public String uomName2;
    public String serialNo;
    public boolean isCWM;
}
