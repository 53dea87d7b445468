/*
 * Pairs an id with a name as two public String fields, with no logic.
 */
package rms.printdaily.com.recipeapp.object;

public class JsonExecutedByObject {
    public String id;
    public String name;
}
