/*
 * One maintenance schedule entry, held in JsonAssetObject.maintenanceSchedules, with the schedule
 * date stored both raw and as text.
 */
package rms.printdaily.com.recipeapp.object;

public class JsonAssetMaintenanceSchedules {
    public String id;
    public String companyId;
    public String description;
    public String assetId;
    public String status;
    public String assetName;
    public String scheduleDateText;
    public String scheduleDate;
    public String serialNo;
    public String branchName;
    public String supplierName;
    /**
     * Boxed Integer, so overDueDay is null when absent rather than 0.
     */
    public Integer overDueDay;

    public Boolean isVisible = true;

    public void setVisibility(boolean visible) {
        isVisible = visible;
    }
}
