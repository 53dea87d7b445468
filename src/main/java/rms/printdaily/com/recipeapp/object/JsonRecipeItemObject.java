/*
 * Holds an item's id, name and unit id as public fields.
 */
package rms.printdaily.com.recipeapp.object;

public class JsonRecipeItemObject {
    public String id;
    public String name;
    public String unitOfMeasurementId;
}
