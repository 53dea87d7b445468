/*
 * Carries a branch id and name alongside a debtorId string, as public fields only.
 */
package rms.printdaily.com.recipeapp.object;

public class JsonCustomerBranchObject {
    public String id;
    public String debtorId;
    public String name;
}
