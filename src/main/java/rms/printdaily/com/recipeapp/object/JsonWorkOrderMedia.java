package rms.printdaily.com.recipeapp.object;

/**
 * A photo or video of a work order. mediaType is "image" or "video"; mediaFile is the relative
 * blob path. isVimeoConverted is a String ("true"/"false"), not a boolean.
 */
public class JsonWorkOrderMedia {
    public String mediaType;
    public String mediaFile;
    public String remarks;
    public String createdBy;
    public String createdDateText;
    public String isVimeoConverted;
    public String vimeoVideoId;
    public String vimeoVideoUrl;
    public String vimeoPictureUrl;
}
