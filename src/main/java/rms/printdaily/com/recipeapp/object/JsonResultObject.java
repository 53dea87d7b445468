/*
 * Holds a result code, a message and a version string as public fields.
 */
package rms.printdaily.com.recipeapp.object;

public class JsonResultObject {
	public String resultCode;
	public String resultMessage;

	public String apiVersion;
}
