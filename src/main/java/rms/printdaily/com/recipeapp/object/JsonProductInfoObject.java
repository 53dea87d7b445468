/*
 * Holds a production quantity with its unit name and unit id.
 */
package rms.printdaily.com.recipeapp.object;

public class JsonProductInfoObject {
    public double productionQuantity;
    public String uomName;
    public String uomId;
}
