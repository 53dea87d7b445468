/*
 * Filename, description and file type of one technical document listed on an asset.
 */
package rms.printdaily.com.recipeapp.object;

public class JsonAssetTechnicalDocuments {
    public String filename;
    public String description;
    public String fileType;
}
