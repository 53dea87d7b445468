package rms.printdaily.com.recipeapp.object;

import java.util.List;

/**
 * A yield management setup: the items a bulk break is expected to give.
 */
public class JsonYieldManagementObject {
    public List<JsonYieldManagementItemObject> yieldManagementDetails;
}
