/*
 * Describes one requested item line tied to a stockRequestId, with item, product or semi-finished
 * product ids, quantity, unit, price, tax and subtotal as primitives.
 */
package rms.printdaily.com.recipeapp.object;

public class JsonItemsObjectsRequest {
    public String id;
    public String itemId;
    public String stockRequestId;
    public String itemName;
    public String itemCode;
    public String productId;
    public String semiFinishedProductId;
    public double quantity;
    public String unitOfMeasurementId;
    public String uomName;
    /**
     * Nothing here derives subtotal from quantity and unitPrice; it is stored exactly as given.
     */
    public double subtotal;
    public String itemType;

    public double tax;
    public String taxCode;
    public double unitPrice;
}
