/*
 * A job record with hardware, user group, branch, item, unit, yield and status fields, plus who
 * created, modified, started and completed it. Each of those four steps carries a raw date and a
 * text date as separate strings. The job owns two child lists, result items and item summaries.
 */
package rms.printdaily.com.recipeapp.object;

import java.util.ArrayList;
import java.util.List;

public class JsonBulkBreakJobObject {
    public String id;
    public String jobNo;
    public String jobDate;
    public String jobDateText;

    public String hardwareId;
    public String hardwareName;

    public String userGroupId ;

    public String branchId ;
    public String branchCode ;
    public String branchName ;

    public String productId ;
    public String itemId ;
    public String itemType ;
    public String itemName ;
    public String semiFinishedProductId ;
    /**
     * Primitive double, so an unset quantity reads 0.0 rather than null.
     */
    public double quantity ;
    public String uomId ;
    public String uomName ;

    public String yieldMgmtId ;
    public String ymDesc ;
    public String bulkBreakConfigDescription;

    public String remarks ;
    public String status ;

    public String actionBy ;

    public String createdBy ;
    public String createdByUserId ;
    public String createdDate ;
    public String createdDateText ;

    public String modifiedBy ;
    public String modifiedDate ;
    public String modifiedDateText ;

    public String startBy;
    public String startDate;
    public String startDateText;

    public String completedBy;
    public String completedDate;
    public String completedDateText;

    /**
     * Both child lists start empty rather than null, so code can iterate or add to them without a
     * null check.
     */
    public List<JsonBulkBreakJobResultItemObject> bulkBreakJobResultItems = new ArrayList<>();

    public List<JsonBulkBreakJobItemSummaryObject> bulkBreakJobItemSummary = new ArrayList<>();

}
