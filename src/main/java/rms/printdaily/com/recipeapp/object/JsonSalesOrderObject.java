/*
 * Holds a sales order header with debtor details, dates both raw and as text, and its product
 * lines, as public fields with no methods.
 */
package rms.printdaily.com.recipeapp.object;

import java.util.ArrayList;
import java.util.List;

public class JsonSalesOrderObject {

    public String id;

    public String branchId;

    public String branchName;

    public String userId;

    public String documentNo;

    public String salesOrderNo;

    public String deliveryDate;

    public String description;

    /**
     * A String, not a boolean, unlike isDirectProduction below.
     */
    public String isPosted;

    public double grandTotal;

    public String postedDate;

    public String createdDate;

    public String createdBy;

    public String modifiedDate;

    public String modifiedBy;

    public boolean isDirectProduction;

    public String name;

    public String customerPoNo;

    public String sourcePoId;

    public String status;

    public String debtorId;

    public String debtorBranchId;

    public String debtorName;
    public String debtorContactPerson;
    public String debtorPhone;
    public String debtorCode;

    public String createdDateText;
    public String deliveryDateText;

    public String debtorState;
    public String debtorCountry;

    /**
     * Starts as an empty ArrayList, so lines can be added at once.
     */
    public List<JsonSalesOrderDetailsObject> salesOrderProducts = new ArrayList<JsonSalesOrderDetailsObject>();

    /**
     * Starts as "NEW" on every new object and is separate from the status field above.
     */
    public String localStatus = "NEW";
}
