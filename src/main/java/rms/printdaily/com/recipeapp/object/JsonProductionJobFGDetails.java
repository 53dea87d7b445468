/*
 * Holds one product's catalog details and its point-of-sale price and tax values as public fields,
 * with no methods.
 */
package rms.printdaily.com.recipeapp.object;

public class JsonProductionJobFGDetails {
    public String description;
    public String createdDate;
    public String id;
    public String code;
    public String name;
    public String imageLocation;
    public String modifiedDate;
    public String isPosProduct;
    public double posPrice;
    public String posTaxCode;
    public double posTaxPercent;
    public double posTax;

    public boolean active;

    /**
     * Starts false, and only direct writes change it.
     */
    public boolean isSelected;
}
