/*
 * Holds one ordered product as a String id and name plus int prodId, prodSize, prodIng and
 * prodQty.
 */
package rms.printdaily.com.recipeapp.object;

public class JsonKioskOrderProductObject {
    public String id;
    public int prodId;
    public String prodName;
    public int prodSize;
    public int prodIng;
    public int prodQty;
}
