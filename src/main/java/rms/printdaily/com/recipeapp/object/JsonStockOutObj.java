/*
 * Holds a stock-out request's type, document number and storage id.
 */
package rms.printdaily.com.recipeapp.object;

public class JsonStockOutObj {
    public String type;
    public String docNo;
    public String storageId;
}
