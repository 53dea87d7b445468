/*
 * Wraps a single token string field, with no methods or defaults.
 */
package rms.printdaily.com.recipeapp.object;

public class JsonDeliveryOrderPodResultObject {
    public String azureSasToken;
}
