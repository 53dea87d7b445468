/*
 * Holds a stock count document header with branch, storage and assignee, plus its item lines.
 */
package rms.printdaily.com.recipeapp.object;

import java.util.ArrayList;
import java.util.List;

public class JsonStockCountObject {
    public String id;
    public String branchId;
    public String branchName;
    public String docNo;
    public String createdDate;
    public String createdBy;
    public String assigneeId;
    public String assigneeName;

    public String storageId;
    public String companyId;
    public String remarks;
    public String status;
    public String storageName;
    /**
     * Starts as an empty ArrayList, so a new count has no lines but a usable list.
     */
    public List<JsonStockCountDetailObject> items = new ArrayList<JsonStockCountDetailObject>();

}
