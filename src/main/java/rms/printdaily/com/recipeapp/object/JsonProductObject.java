/*
 * Holds a product's id, code and name with a selection flag that setSelected assigns.
 */
package rms.printdaily.com.recipeapp.object;

public class JsonProductObject {
    public String id;
    public String code;
    public String name;

    public boolean isSelected;

    public void setSelected(boolean v) {
        this.isSelected = v;
    }
}
