/*
 * One summary row of a job, held in JsonBulkBreakJobObject.bulkBreakJobItemSummary; quantity is a
 * double and count an int, both zero by default.
 */
package rms.printdaily.com.recipeapp.object;

public class JsonBulkBreakJobItemSummaryObject {
    public String id;
    public String jobId;
    public String productId;
    public String itemId;
    public String itemType;
    public String itemName;
    public String semiFinishedProductId;
    public double quantity;
    public String uomName;
    public int count;
}
