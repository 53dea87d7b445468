/*
 * One box of a job, held in JsonCombiWeigherJobObject.boxes, with weight totals, item counts,
 * created and completed dates and its own item list.
 */
package rms.printdaily.com.recipeapp.object;

import java.util.ArrayList;
import java.util.List;

public class JsonCombiWeigherJobBoxObject {

    public String id;
    public String jobId;
    public String sorterNo;
    public String boxNo;
    public String uomName;
    public double totalNettWeight;
    public double totalGrossWeight;
    public double totalNettWeightTaken;
    public int totalItemCount;
    public int totalItemTakenCount;
    public String createdDate;
    public String completedDate;
    /**
     * Boxed Boolean, so isFull is null until set rather than false.
     */
    public Boolean isFull;

    /**
     * Starts as an empty list, not null.
     */
    public List<JsonCombiWeigherJobItemObject> items = new ArrayList<>();
}
