/*
 * Groups a serial number with its list of item objects, a list that starts empty rather than null.
 */
package rms.printdaily.com.recipeapp.object;

import java.util.ArrayList;
import java.util.List;

public class JsonDurianLabelObject {
    public String serialNo;

    public List<JsonDurianGrnItemObject> grnItems = new ArrayList<>();
}
