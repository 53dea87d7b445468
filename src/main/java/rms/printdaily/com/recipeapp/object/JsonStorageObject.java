/*
 * Holds a storage location's id and description.
 */
package rms.printdaily.com.recipeapp.object;

public class JsonStorageObject {
    public String id;
    public String description;
}
