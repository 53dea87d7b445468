/*
 * Holds three identifier strings: an id, a receiving number and a line item id.
 */
package rms.printdaily.com.recipeapp.object;

public class JsonDurianGrnResultObject {
    public String id;
    public String receivingNo;
    public String poLineItemId;
}
