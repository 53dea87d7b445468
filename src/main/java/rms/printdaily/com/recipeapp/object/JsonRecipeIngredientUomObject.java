/*
 * Holds a unit of measurement's id and name as public fields.
 */
package rms.printdaily.com.recipeapp.object;

public class JsonRecipeIngredientUomObject {
	public String id;
	public String name;
}
