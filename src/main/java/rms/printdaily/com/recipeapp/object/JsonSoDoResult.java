/*
 * Holds a result id, a message and an HTTP status code, the code stored as text.
 */
package rms.printdaily.com.recipeapp.object;

public class JsonSoDoResult {
	public String id;
	public String message;
	public String httpStatusCode;
}
