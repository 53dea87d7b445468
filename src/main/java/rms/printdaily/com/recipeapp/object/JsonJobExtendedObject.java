/*
 * Holds a job's number, status and product id with three quantity and unit sets; only jobQty is
 * numeric, while the serving and inventory quantities are text.
 */
package rms.printdaily.com.recipeapp.object;

public class JsonJobExtendedObject {
    public Double jobQty;
    public String jobUom;

    public String servingSize;
    public String servingUom;
    public String servingUomId;

    public String inventoryQty;
    public String inventoryUom;
    public String inventoryUomId;

    public String jobNo;

    public String id;
    public String productId;
    public String status;
}
