/*
 * Holds one stock order line with product and semi-finished ids, unit and audit fields; quantity
 * is a boxed Double, so it starts null rather than 0.
 */
package rms.printdaily.com.recipeapp.object;

public class JsonStockOrderProductObject {
    public String id;
    public String stockOrderId;
    public String itemId;
    public String modifiedBy;
    public String modifiedDate;
    public String createdBy;
    public String createdDate;
    public String itemType;
    public String productName;
    public String productCode;
    public String unitOfMeasurementId;
    public String uomName;
    public Double quantity;
    public String semiFinishedProductId;
    public String productId;
}
