/*
 * Branch id and name with a selection flag that starts false; setSelected takes a boxed Boolean,
 * so it can store null.
 */
package rms.printdaily.com.recipeapp.object;

public class JsonBranchObject {
    public String id;
    public String name;

    public Boolean isSelected = false;

    public void setSelected(Boolean isSelected) {
        this.isSelected = isSelected;
    }
}
