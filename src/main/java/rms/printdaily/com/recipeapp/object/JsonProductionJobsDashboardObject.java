/*
 * Holds a job summary as public fields with no methods; the job date appears whole and also split
 * into day, month and year strings, and nothing here keeps those copies in step.
 */
package rms.printdaily.com.recipeapp.object;

public class JsonProductionJobsDashboardObject {
    public String jobDay;

    public String jobDate;

    public String jobTime;

    public String id;

    public String jobNo;

    public String productName;

    public double quantity;

    public String userGroupName;

    public String startDate;

    public boolean isStarted;

    public String salesOrderId;
    public String salesOrderNo;

    public boolean isOverdue;
    public double packingQuantity;
    public String packingUom;
    public String recipeId;
    public String packagingInstruction;
    public String jobDateDay;
    public String jobDateMonth;
    public String jobDateYear;

}
