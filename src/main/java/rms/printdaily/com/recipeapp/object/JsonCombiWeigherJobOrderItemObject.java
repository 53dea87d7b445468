/*
 * Order line of a job: minimum order quantity, quantity fulfilled and items per box, all ints.
 */
package rms.printdaily.com.recipeapp.object;

public class JsonCombiWeigherJobOrderItemObject {

    public String id;
    public String jobId;
    public int minOrderQuantity;
    public int quantityFulfilled;
    public int noOfItemPerBox;

}
