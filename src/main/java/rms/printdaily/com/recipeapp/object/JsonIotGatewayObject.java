/*
 * Describes a gateway at a branch by its device UID and holds its sensors in a list that starts
 * empty.
 */
package rms.printdaily.com.recipeapp.object;

import java.util.ArrayList;
import java.util.List;

public class JsonIotGatewayObject {
    public String id;
    public String description;
    public String branchId;
    public String branchName;
    public String deviceUID;
    public List<JsonIotSensorObject> sensors = new ArrayList<>();
}
