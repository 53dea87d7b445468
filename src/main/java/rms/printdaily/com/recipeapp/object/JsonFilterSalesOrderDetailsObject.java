/*
 * Wraps a single debtorId string, with no other fields or behavior.
 */
package rms.printdaily.com.recipeapp.object;

public class JsonFilterSalesOrderDetailsObject {
    public String debtorId;
}
