/*
 * Pairs a recipe id with an Azure SAS token string as public fields.
 */
package rms.printdaily.com.recipeapp.object;

public class JsonRecipeResultObject {
	public String recipeId;
	public String azureSasToken;
}
