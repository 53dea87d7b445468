/*
 * Holds an ingredient item's id, unit id and description as public fields.
 */
package rms.printdaily.com.recipeapp.object;

public class JsonRecipeIngredientItemObject {
	public String id;
	public String unitOfMeasurementId;
	public String description;
}
