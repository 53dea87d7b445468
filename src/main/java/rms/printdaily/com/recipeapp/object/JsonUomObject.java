/*
 * Holds a unit of measurement's id and name.
 */
package rms.printdaily.com.recipeapp.object;

public class JsonUomObject {
    public String id;
    public String name;
}
