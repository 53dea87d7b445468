/*
 * Holds one sales order line with product, unit, price, tax and subtotal, plus inventory balances
 * in a main and a parallel unit, as public fields with no methods.
 */
package rms.printdaily.com.recipeapp.object;

public class JsonSalesOrderDetailsObject {
    public String id;
    public String salesOrderId;

    public String itemId;

    public String modifiedBy;
    public String modifiedDate;

    public String createdBy;
    public String createdDate;

    public String itemType;

    public String productName;

    public String productCode;

    public String unitOfMeasurementId;

    public String uomName;

    /**
     * Defaults to 1, so a new line counts as one unit until changed; subtotal is not derived from
     * it here.
     */
    public double quantity = 1;

    public double unitPrice;

    public double subtotal;

    public String taxCode;

    public double tax;

    public String remarks;

    public String semiFinishedProductId;

    public double  totalConfirmedSalesOrderQuantity;

    public double totalNewSalesOrderQuantity;

    public double invBalance;

    public String invUomId;

    public String invUomName;

    public double invBalance_Parallel;

    public String invUomId_Parallel;

    public String invUomName_Parallel;

    public boolean isSelected;

    public double posTax;

}
