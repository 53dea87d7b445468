/*
 * Holds mobile and web version strings; its id field is named Id, capitalised unlike the other
 * types.
 */
package rms.printdaily.com.recipeapp.object;

public class JsonSystemVersionObject {
	public String Id;
	public String mobileAppVersion;
	public String webAppVersion;
}
