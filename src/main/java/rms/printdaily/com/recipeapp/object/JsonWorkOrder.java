package rms.printdaily.com.recipeapp.object;

/**
 * A service work order. The eq* fields describe the equipment being serviced; warrantyNo and
 * warrantySerialNo come from its warranty.
 */
public class JsonWorkOrder {
    public String id;
    public String workNo;
    public String workDateText;
    public String status;
    public String debtorName;
    public String equipmentName;
    public String eqDescription;
    public String eqBrand;
    public String eqModel;
    public String warrantyNo;
    public String warrantySerialNo;
    public String serviceName;
}
