/*
 * Holds one item line of a stock count with its counted quantity and unit name; hasCount starts
 * false.
 */
package rms.printdaily.com.recipeapp.object;

public class JsonStockCountDetailObject {
    public String id;
    public String itemId;
    public String itemCode;
    public String itemDescription;
    public double countQuantity;
    public String countUomName;
    public String remarks;
    public boolean hasCount;
    public String docId;
}
