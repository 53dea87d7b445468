/*
 * Holds a production job's quantities, quality readings, print flags and audit fields as public
 * fields with no methods; some field types differ from JsonProductionJobCompleteObject.
 */
package rms.printdaily.com.recipeapp.object;

public class JsonProductionJobObject {

    public double actualDefectQuantity;
    public double estimatedProductionQuantity;
    public double actualProductionQuantity;
    public String blastFreezeTemperature;
    public String branchId;
    public String brixSugarLevel;
    public String cookingTemperature;
    public String createdBy;
    public String createdDate;
    public String id;
    public String jobDate;
    public String jobNo;
    public String modifiedBy;
    public String modifiedDate;
    public String phLevel;
    public String photoAttachment;
    public String productId;
    public String productName;
    /**
     * A boxed Double, so it starts null, and unboxing it without a check throws
     * NullPointerException.
     */
    public Double quantity;
    public String remarks;
    public String salesOrderId;
    public String salesOrderNo;
    public String saltLevel;
    public String semiFgName;
    public String semiFinishedProductId;
    public int status = 0;
    /**
     * These boxed Booleans start null, so a check must handle null as well as true and false.
     */
    public Boolean isLabelPrinted;
    public Boolean isJobSheetPrinted;
    public String batchNo;
    public String startDate;
    public String startBy;
    public String completedBy;
    public String completedDate;
    public String unitOfMeasurementId;
    public String uomName;
    public String failureReason;
    public String userGroupId;
}
