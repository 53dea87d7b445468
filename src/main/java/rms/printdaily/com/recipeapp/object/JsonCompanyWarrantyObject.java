/*
 * Holds a company's address and contact details together with invoice, purchase-order and
 * warranty-range values, all as public String fields with no logic or validation.
 */
package rms.printdaily.com.recipeapp.object;

public class JsonCompanyWarrantyObject {
    public String name;
    public String address1;
    public String address2;
    public String address3;
    public String postcode;
    public String state;
    public String country;
    public String tel;
    public String fax;
    public String regNo;
    public String supportContact;
    public String supportEmail;
    public String invoiceNo;
    public String customerPoNo;
    public String warrantyFrom;
    public String warrantyTo;
}
