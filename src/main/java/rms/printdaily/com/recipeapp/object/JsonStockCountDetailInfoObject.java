/*
 * Holds one count entry for a detail line, with a quantity in each of two units, a bin location
 * and a serial number; both quantities start at 0.0.
 */
package rms.printdaily.com.recipeapp.object;

public class JsonStockCountDetailInfoObject {

    public String id;
    public String detailId;
    public String uomId;
    public String uomName;
    public double quantity;
    public double quantity2;
    public String remarks;
    public String uomId2;
    public String uomName2;
    public String binLocation;
    public String serialNo;
}
