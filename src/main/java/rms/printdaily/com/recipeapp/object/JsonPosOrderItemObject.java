/*
 * Holds one order line's name, integer quantity, unit price and subtotal.
 */
package rms.printdaily.com.recipeapp.object;

public class JsonPosOrderItemObject {
    public String name;
    public int qty;
    public double unitPrice;
    public double subtotal;
}
