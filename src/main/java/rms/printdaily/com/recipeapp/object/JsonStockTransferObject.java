/*
 * Holds a stock transfer between a source and a destination branch with its detail lines.
 */
package rms.printdaily.com.recipeapp.object;

import java.util.ArrayList;
import java.util.List;

public class JsonStockTransferObject {
    public String id;
    public String docNo;
    public String sourceBranchId;
    public String sourceBranchName;
    public String destBranchId;
    public String destBranchName;
    public String remarks;
    public String status;
    public String createdBy;
    public String createdDate;
    public String createdDateText;
    /**
     * Starts as an empty ArrayList, so lines can be added without a null check.
     */
    public List<JsonStockTransferDetailObject> stockTransferDetails = new ArrayList<JsonStockTransferDetailObject>();
}
