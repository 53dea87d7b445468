/*
 * Holds one stock request line with price, tax and item fields; its only behavior is the
 * constructor, setSelected and two field defaults.
 */
package rms.printdaily.com.recipeapp.object;

public class JsonStockRequestDetails {
    public String id;
    public double quantity;
    public String unitOfMeasurementId;
    public double unitPrice;
    public double subtotal;
    public String taxCode;
    public double tax;
    public String remarks;
    public String productId;
    public String semiFinishedProductId;
    public String stockRequestId;
    public String itemId;
    public String itemName;
    public String itemType;
    public String itemCode;
    /**
     * Defaults to "KG" while unitOfMeasurementId starts null; nothing here links the two.
     */
    public String uomName = "KG";

    public boolean isSelected;

    public void setSelected(boolean isSelected) {
        this.isSelected = isSelected;
    }

    public JsonStockRequestDetails() {
        // Each new line starts at quantity 1 rather than 0.
        this.quantity = 1;
    }
}
