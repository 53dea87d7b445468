/*
 * Holds buyer and seller warranty terms side by side, each with invoice, PO number, date range and
 * a length in years and months.
 */
package rms.printdaily.com.recipeapp.object;

public class JsonWarrantySub {
    public  String  id;

    public String assetId;

    public String buyerId;

    public String buyerInvoiceNo;

    public String buyerInvoiceDate;

    public String buyerCustomerPoNo;

    public String buyerWarrantyFrom;

    public String buyerWarrantyTo;

    /**
     * Year and month lengths are ints starting at 0, and nothing here ties them to the from and to
     * dates.
     */
    public int buyerWarrantyLengthYear;

    public int buyerWarrantyLengthMonth;

    public String sellerId;

    public String sellerInvoiceNo;

    public String sellerInvoiceDate;

    public String sellerCustomerPoNo;

    public String sellerWarrantyFrom;

    public String sellerWarrantyTo;

    public int sellerWarrantyLengthYear;

    public int sellerWarrantyLengthMonth;

    public Boolean isLock;

    public String warrantyId;
}
