/*
 * Holds a purchase order header and its line items as public fields with no methods.
 */
package rms.printdaily.com.recipeapp.object;

import java.util.ArrayList;
import java.util.List;

public class JsonPurchaseOrderObject {
    public String id;

    public String purchaseOrderNo;

    public String purchaseOrderDate;

    public String userFullName;
    public String branchName;

    public String supplierName;

    public String supplierId;

    public String deliveryDate;

    public String status;

    public String remarks;

    /**
     * Starts as an empty ArrayList, so callers can add items without a null check.
     */
    public List<JsonPurchaseOrderItemObject> purchaseOrderItems = new ArrayList<JsonPurchaseOrderItemObject>();
}
