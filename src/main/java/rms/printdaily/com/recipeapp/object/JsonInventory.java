/*
 * Records one stock entry at a branch and storage location, with category, code and name, and two
 * quantities each paired with its own unit.
 */
package rms.printdaily.com.recipeapp.object;

public class JsonInventory {
    public String id;
    public String branchId;
    public String branchCode;
    public String branchName;
    public String storageId;
    public String storageCode;
    public String storageName;

    public String category;
    public String subCategory;
    public String code;
    public String name;
    public String description;

    public double quantity;
    public String uom;

    /**
     * Primitive double, so a missing second quantity reads as 0.0 rather than null.
     */
    public double quantity2;
    public String uom2;

    public boolean active;
}
