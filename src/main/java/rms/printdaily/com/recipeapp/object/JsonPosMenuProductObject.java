package rms.printdaily.com.recipeapp.object;

/**
 * Describes one menu product with its price, tax and price with tax, product code and name,
 * images, and a selection flag.
 */
public class JsonPosMenuProductObject {
    public String id;
    public String menuId;
    public String name;
    public String category;
    public boolean isActive;
    public double unitPrice;
    public double tax;
    /**
     * Stored rather than computed here, so it is set independently of unitPrice and tax.
     */
    public double unitPriceWithTax;
    public String productId;

    public String productCode;
    public String productName;
    public String thumbnail;
    public String imageLocation;
    public boolean isSelected; // extended property

    /**
     * Flips isSelected, so two calls restore the original state.
     */
    public void toggleSelected() {
        this.isSelected = !this.isSelected;
    }
}
