package rms.printdaily.com.recipeapp.object;

/**
 * One expected output of a yield management setup. Only one of itemId, semiFgId and productId is
 * set, by itemType. quantity is per unit of the source quantity.
 */
public class JsonYieldManagementItemObject {
    public String itemId;
    public String semiFgId;
    public String productId;
    public String itemType;
    public String itemName;
    public float yieldPercent;
    public double quantity;
    public String uomName;
}
