/*
 * One source item of a job, identified by labels and serial number, with two quantity/unit sets:
 * quantity, uomId, uomName and a second set suffixed with 2.
 */
package rms.printdaily.com.recipeapp.object;

public class JsonBulkBreakJobSourceItemObject {
    public String id;
    public String jobId;
    public String itemLabelId;
    public String serialNo;
    public String productLabelId;
    public String sfgLabelId;
    public double quantity;
    public String uomId;
    public String uomName;
    public double quantity2;
    public String uomId2;
    public String uomName2;
}
