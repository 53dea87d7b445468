/*
 * One sorter of a job, listed in JsonCombiWeigherJobObject.sorters, with its box link, box weight
 * and item list.
 */
package rms.printdaily.com.recipeapp.object;

import java.util.ArrayList;
import java.util.List;

public class JsonCombiWeigherJobSorterObject {
    public String id;
    public String jobId;
    public String sorterNo;
    public String boxId;
    public String uomName;
    public double boxWeight;

    public boolean isAllTaken;

    /**
     * False by default and changed through setSelected.
     */
    public boolean isSelected;

    /**
     * Starts as an empty list, not null.
     */
    public List<JsonCombiWeigherJobItemObject> items = new ArrayList<>();

    public void setSelected(boolean isChecked) {
        isSelected = isChecked;
    }
}
