/*
 * Describes a package's trial state and expiry, limits and current counts for recipes, users, sops
 * and assets, storage usage against quota, two mode codes, three setting flags and tenant
 * credentials.
 */
package rms.printdaily.com.recipeapp.object;

public class JsonPackageObject {
    public String packageName;
    public boolean isTrial;
    public boolean isPastTrial;
    public String trialExpiryDate;
    public int recipeLimit;
    public int userLimit;
    public int sopLimit;
    public int assetLimit;

    public String companyLogo;

    /**
     * Usage and quota are stored side by side; nothing in this class compares them or enforces any
     * of the limits.
     */
    public float azureBlobUsageMB;
    public float azureBlobQuotaMB;

    public int totalAssetOwnCount;
    public int totalRecipeCount;
    public int totalSopCount;
    public int totalUserCount;

    public int serverMode;
    public int integrationMode;
    public boolean setting_SalesOrder_DirectTriggerJobCreation;
    public boolean setting_DeliveryOrder_AdvancedMode;
    public boolean setting_Grn_StockInUponConfirmation;

    public String sapC4C_TenantId;
    public String sapC4C_Username;
    public String sapC4C_Password;
}
