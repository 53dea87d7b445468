/*
 * Groups a receiving record's numbers, supplier details and creation text with its item list,
 * which starts empty rather than null.
 */
package rms.printdaily.com.recipeapp.object;

import java.util.ArrayList;
import java.util.List;

public class JsonGrnObject {
    public String id;
    public String receivingNo;
    public String purchaseOrderNo;
    public String supplierDoNo;
    public String supplierName;
    public String createdDateText;

    public List<JsonGrnItemObject> itemList = new ArrayList<>();
}
