/*
 * Holds a product's id and name as public fields.
 */
package rms.printdaily.com.recipeapp.object;

public class JsonSearchProductObject {
	public String id;
	public String name;
}
