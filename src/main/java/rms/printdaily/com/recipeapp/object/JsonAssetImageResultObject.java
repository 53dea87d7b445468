/*
 * Pairs an asset id with an azureSasToken string, both public and unset by default.
 */
package rms.printdaily.com.recipeapp.object;

public class JsonAssetImageResultObject {
    public String azureSasToken;
    public String assetId;
}
