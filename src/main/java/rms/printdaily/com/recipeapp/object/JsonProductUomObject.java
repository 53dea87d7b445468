/*
 * Pairs a unitOfMeasurementId with a name string.
 */
package rms.printdaily.com.recipeapp.object;

public class JsonProductUomObject {
    public String unitOfMeasurementId;
    public String name;
}
