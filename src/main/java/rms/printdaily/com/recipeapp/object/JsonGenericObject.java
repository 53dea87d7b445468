/*
 * Wraps a single id string, with no other fields or behavior.
 */
package rms.printdaily.com.recipeapp.object;

public class JsonGenericObject {
    public String id;
}
