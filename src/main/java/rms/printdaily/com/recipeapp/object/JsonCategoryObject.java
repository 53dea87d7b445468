/*
 * Category id with a value string, both public and null until assigned.
 */
package rms.printdaily.com.recipeapp.object;

public class JsonCategoryObject {
    public String recipeCategoryId;
    public String value;
}
