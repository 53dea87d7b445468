/*
 * Holds a menu's branch, name and active flag with its product list, which starts empty, plus a
 * selection flag.
 */
package rms.printdaily.com.recipeapp.object;

import java.util.ArrayList;
import java.util.List;

public class JsonPosMenuObject {
    public String id;
    public String branchId;
    public String name;
    public boolean isActive;
    public List<JsonPosMenuProductObject> posMenuProducts = new ArrayList<>();

    // Extended
    public boolean isSelected;
}
