/*
 * Wraps a single message string, with no other fields or behavior.
 */
package rms.printdaily.com.recipeapp.object;

public class JsonFcmMessageBody {
    public String message;
}
