/*
 * Describes a semi-finished product by code, description, category and image, with the same extra
 * selection and POS price and tax fields as the finished-product object.
 */
package rms.printdaily.com.recipeapp.object;

public class JsonJobProductSemiFGObject {
    public String id;
    public String code;
    public String description;
    public String category;
    public String subCategory;

    public String imageLocation;
    public String active;

    // extra
    public boolean isSelected;
    public boolean isPosProduct;
    public double posPrice;
    public double posTax;
    public double posTaxPercent;
    public String posTaxCode;
}
