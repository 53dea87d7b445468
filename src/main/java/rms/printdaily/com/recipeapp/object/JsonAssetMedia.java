/*
 * One media file record of an asset, listed in JsonAssetObject.assetMedias.
 */
package rms.printdaily.com.recipeapp.object;

public class JsonAssetMedia {
    public String id;
    public String assetId;
    public String mediaFile;
}
