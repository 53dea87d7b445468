/*
 * Pairs a weight, boxed so it can be null, with its unit name.
 */
package rms.printdaily.com.recipeapp.object;

public class JsonDigitalScaleItemObject {
    public Double weight;
    public String uomName;
}
