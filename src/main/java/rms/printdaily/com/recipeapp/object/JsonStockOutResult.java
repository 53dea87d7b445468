/*
 * Holds a stock-out check result for one item with quantities in a main and a parallel unit; the
 * three ignore flags start false.
 */
package rms.printdaily.com.recipeapp.object;

public class JsonStockOutResult {
    public String itemCode;
    public String itemName;
    public String statusCode;
    public String message;
    public double quantity1;
    public double quantity2;
    public String uomName;
    public String uomId;
    public String parallelUomName;
    public String parallelUomId;
    public boolean ignoreFifo; //Fifo
    public boolean ignoreExp; //Expiry
    public boolean ignoreTolerance; //Tolerance
}
