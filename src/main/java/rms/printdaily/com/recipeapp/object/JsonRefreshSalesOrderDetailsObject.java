/*
 * Bundles a list of sales order detail rows with a filter object; both fields are created on
 * construction, so neither starts null.
 */
package rms.printdaily.com.recipeapp.object;

import java.util.ArrayList;
import java.util.List;

public class JsonRefreshSalesOrderDetailsObject {
    public List<JsonSalesOrderDetailsObject> salesorderitem = new ArrayList<JsonSalesOrderDetailsObject>();
    public JsonFilterSalesOrderDetailsObject filter = new JsonFilterSalesOrderDetailsObject();

}
