/*
 * Holds a short job record as public fields with no methods; status is text here, not the int used
 * in JsonProductionJobObject.
 */
package rms.printdaily.com.recipeapp.object;

public class JsonProductionJobsObject {

    public String id;
    public String jobNo;
    public String jobDate;
    public double quantity;
    public  String  productName;
    public String neededDate;
    public String status;
    /**
     * A boxed Boolean, so it starts null until set.
     */
    public Boolean isOpen;
    public String batchNo;
    public String createdBy;

    public String salesOrderId;
    public String salesOrderNo;

    public String branchId;
    public String branchName;

    public String productType;
    public String actionBy;
}
