/*
 * Holds a typed float range from valueStart to valueEnd together with a color code.
 */
package rms.printdaily.com.recipeapp.object;

public class JsonIotThresholdObject {
    public String type;
    public float valueStart;
    public float valueEnd;
    public String colorCode;
}
