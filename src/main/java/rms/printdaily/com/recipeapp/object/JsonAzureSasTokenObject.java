/*
 * Holds an id with its azureSasToken string, both public and null by default.
 */
package rms.printdaily.com.recipeapp.object;

public class JsonAzureSasTokenObject {
    public String id;
    public String azureSasToken;
}
