/*
 * Holds one stock transfer line with its quantity and delivered quantity, both 0.0 by default,
 * plus item, product and semi-finished ids.
 */
package rms.printdaily.com.recipeapp.object;

public class JsonStockTransferDetailObject {
    public String id;
    public double quantity;
    public String uomId;
    public String uomName;
    public String remarks;
    public String productId;
    public String semiFinishedProductId;
    public String docId;
    public String itemId;
    public String itemName;
    public String itemType;
    public String itemCode;
    public String semiFgId;
    public double deliveredQuantity;
}
