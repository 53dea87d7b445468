/*
 * A name/value property row tied to an asset by assetId, listed in
 * JsonAssetObject.amAssetProperties.
 */
package rms.printdaily.com.recipeapp.object;

public class JsonAssetProperties {
    public String id;
    public String assetId;
    public String name;
    public String value;
}
