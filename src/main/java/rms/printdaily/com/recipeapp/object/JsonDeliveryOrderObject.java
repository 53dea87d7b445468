/*
 * Carries one delivery order: its order numbers, a flattened copy of the debtor's address and
 * contacts, receiver and driver details, approval and audit stamps, and its product lines. Dates
 * appear both as raw strings and as separate text fields, and nothing here keeps the two in step.
 */
package rms.printdaily.com.recipeapp.object;

import java.util.ArrayList;
import java.util.List;

public class JsonDeliveryOrderObject {
    /**
     * Starts with a fixed non-null id string, so a fresh instance never reads null here unless it
     * is overwritten.
     */
    public String id = "00000000-0000-0000-0000-000000000000";
    public String deliveryOrderNo;
    public String stockTransferNo;
    public String salesOrderNo;

    public String debtorId;
    public String debtorCode;
    public String debtorName;
    public String debtorAddress1;
    public String debtorAddress2;
    public String debtorAddress3;
    public String debtorPostCode;
    public String debtorState;
    public String debtorCountry;
    public String debtorTel;
    public String debtorFax;

    public String debtorContactPerson;
    public String remarks;

    public String deliveryDate;
    public String deliveredDate;

    public String receiverName;
    public String receiverIcNo;
    public String receiverRemarks;
    public String status;

    public String podImage;
    public String driverUserId;
    public String driverName;

    public String approvedBy;
    public String approvedDate;

    public String createdBy;
    public String createdDate;
    public String modifiedBy;
    public String modifiedDate;

    public String createdDateText;
    public String modifiedDateText;
    public String deliveredDateText;
    public String approvedDateText;

    public String deliveryOrderDateText;

    /**
     * Starts as an empty list, so product lines can be added without a null check; assigning null
     * later removes that guarantee.
     */
    public List<JsonDeliveryOrderProductObject> deliveryOrderProducts = new ArrayList<>();
}
