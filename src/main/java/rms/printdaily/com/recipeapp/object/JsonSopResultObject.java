/*
 * Pairs an SOP id with an Azure SAS token string.
 */
package rms.printdaily.com.recipeapp.object;

public class JsonSopResultObject {
	public String sopId;
	public String azureSasToken;
}
