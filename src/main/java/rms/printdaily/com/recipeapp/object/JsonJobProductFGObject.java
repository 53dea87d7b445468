/*
 * Describes a product with its code, name, category, dates and image, plus a selection flag and
 * POS price and tax fields.
 */
package rms.printdaily.com.recipeapp.object;

public class JsonJobProductFGObject {
    public String id;
    public String code;
    public String name;
    public String category;
    public String subCategory;

    public String createdDate;
    public String modifiedDate;

    public String imageLocation;
    /**
     * active is a String rather than a boolean, so checking it means comparing text.
     */
    public String active;

    // extra
    public boolean isSelected;
    public boolean isPosProduct;
    public double posPrice;
    public double posTax;
    public double posTaxPercent;
    public String posTaxCode;
}
