/*
 * Holds a production job record as plain public fields with no methods, so any code can read or
 * overwrite each value directly and nothing checks or links them.
 */
package rms.printdaily.com.recipeapp.object;

public class JsonProductionJobCompleteObject {
    /**
     * The three quantity fields are primitive doubles, so an unset value reads as 0.0 and cannot
     * be told apart from a real zero.
     */
    public double actualDefectQuantity;
    public double actualProductionQuantity;
    public String batchNo;
    public String blastFreezeTemperature;
    public String branchId;
    public String brixSugarLevel;
    public String completedBy;
    public String completedDate;
    public String cookingTemperature;
    public String createdBy;
    public String createdDate;
    public double estimatedProductionQuantity;
    public String failureReason;
    public String id;
    /**
     * Both printed flags are Strings here, unlike the Boolean fields of the same names in
     * JsonProductionJobObject.
     */
    public String isJobSheetPrinted;
    public String isLabelPrinted;
    public String jobDate;
    public String jobNo;
    public String modifiedBy;
    public String modifiedDate;
    public String neededDate;
    public String phLevel;
    public String photoAttachment;
    public String productId;
    public String productName;
    public double quantity;
    public String remarks;
    public String salesOrderId;
    public String salesOrderNo;
    public String saltLevel;
    public String semiFgName;
    public String semiFinishedProductId;
    public String  startBy;
    public String startDate;
    public int status;
    public String unitOfMeasurementId;
    public String uom;
    public String userGroupId;
}
