/*
 * Holds one item line's ids, quantity and unit price as numbers, while tax and subtotal are kept
 * as strings.
 */
package rms.printdaily.com.recipeapp.object;

public class JsonItemsProductsObjects {
    public String itemId;
    public String productId;
    public String semiFinishedProductId;
    public String unitOfMeasurementId;
    public String taxCode;

    public double quantity;
    public String tax;
    public double unitPrice;
    public String subtotal;
}
