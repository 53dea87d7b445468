/*
 * One result item of a job, held in JsonBulkBreakJobObject.bulkBreakJobResultItems, with a double
 * quantity plus its unit id and name.
 */
package rms.printdaily.com.recipeapp.object;

public class JsonBulkBreakJobResultItemObject {
    public String id;
    public String jobId;
    public String productId;
    public String itemId;
    public String itemType;
    public String itemName;
    public String semiFinishedProductId;
    public double quantity;
    public String uomId;
    public String uomName;

}
