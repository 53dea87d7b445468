/*
 * Pairs a String id with a description, with no behavior beyond the two public fields.
 */
package rms.printdaily.com.recipeapp.object;

public class JsonConferenceObject {
    public String id;
    public String description;
}
