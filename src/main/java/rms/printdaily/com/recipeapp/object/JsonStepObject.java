/*
 * Holds one step with recipeId and sopId links, its text, attachment, Vimeo video fields and step
 * number, all as Strings with no methods.
 */
package rms.printdaily.com.recipeapp.object;

public class JsonStepObject {
	public String id;
	public String recipeId;
	public String sopId;
	public String step;
	public String description;
	public String extraDescription;
	public String attachmentType;
	public String attachmentLocation;

	public String vimeoVideoId;
	public String vimeoVideoUrl;
	public String vimeoPictureUrl;

	public String name;
	public String stepNo;

	public String thumbnail;

	public String isVimeoConverted;
}
