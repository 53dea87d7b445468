/*
 * Weighing settings for one product; the names and types match the corresponding fields of
 * JsonCombiWeigherJobObject, except limitItemQuantityPerPackage.
 */
package rms.printdaily.com.recipeapp.object;

public class JsonCombiWeigherSettingObject {

    public String id;
    public String companyId;
    public String productId;
    public String productName;
    public String description;

    public double targetPackageWeight;

    public int sorterCount;
    public int checkerCount;

    public double noOfItemPerPackage;

    public String uomId;
    public String uomName ;

    public double productWeightMin;
    public double productWeightMax;

    public double wastageTolerancePercent;
    public int initialOffset;
    public double wrappingWeightDeduction;

    /**
     * Primitive here, so it reads false when unset, while the job's field is a nullable Boolean.
     */
    public boolean limitItemQuantityPerPackage;

}
