/*
 * One media attachment of an asset case, listed in JsonAssetCase.asServiceCaseMedias; every field
 * is a String, isVimeoConverted included.
 */
package rms.printdaily.com.recipeapp.object;

public class JsonAssetCaseMedia {
    public String id;
    public String mediaFile;
    public String mediaBinary;
    public String mediaType;
    public String remarks;
    public String mediaMime;
    public String vimeoVideoUrl;
    public String vimeoVideoId;
    public String vimeoPictureUrl;
    public String isVimeoConverted;
}
