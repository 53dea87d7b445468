/*
 * Holds a stock request header with dates both raw and as text and its detail lines, as public
 * fields.
 */
package rms.printdaily.com.recipeapp.object;

import java.util.ArrayList;
import java.util.List;

public class JsonStockRequest {
    public String id;
    public String branchId;
    public String branchName;
    public String documentNo;
    public String deliveryDate;
    public String remarks;
    public String createdDate;
    public String createdBy;
    public String modifiedDate;
    public String modifiedBy;
    public String stockRequestNo;
    /**
     * Starts as "NEW" on each new object and is separate from status.
     */
    public String localStatus = "NEW";
    /**
     * Starts as an empty ArrayList, so details can be added without a null check.
     */
    public List<JsonStockRequestDetails> stockRequestDetails = new ArrayList<JsonStockRequestDetails>();
    public String status;
    public String deliveryDateText;
    public String modifiedDateText;
    public String createdDateText;
    public String createdByUserId;
}
