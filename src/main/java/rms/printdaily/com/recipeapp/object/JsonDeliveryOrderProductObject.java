/*
 * Describes one delivery order line, tying a parent order id to an item, product or semi-finished
 * product id, with three quantities and a unit.
 */
package rms.printdaily.com.recipeapp.object;

public class JsonDeliveryOrderProductObject {
    public String id;
    public String deliveryOrderId;
    public String itemId;
    public String productId;
    public String semiFinishedProductId;
    public String productCode;
    public String productName;
    /**
     * Boxed Double, so each quantity can be null, and unboxing an unset one throws
     * NullPointerException.
     */
    public Double quantity;
    public Double quantityTransported;
    public Double quantityStockedOut;
    public String unitOfMeasurementId;
    public String uomName;
    public String itemType;
    public String remarks;

    public String createdBy;
    public String createdDate;
}
