/*
 * Holds an SOP type's id, name and code.
 */
package rms.printdaily.com.recipeapp.object;

public class JsonSopTypeObject {
	public String id;
	public String name;
	public String code;
}
