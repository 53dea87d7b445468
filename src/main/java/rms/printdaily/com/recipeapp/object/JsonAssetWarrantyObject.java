/*
 * Warranty record with id, serial number, invoice and a from/to pair, all held as public strings.
 */
package rms.printdaily.com.recipeapp.object;

public class JsonAssetWarrantyObject {
    public String id;
    public String warrantyFrom;
    public String warrantyTo;
    public String serialNo;
    public String name;
    public String description;
    public String invoiceNo;
}
