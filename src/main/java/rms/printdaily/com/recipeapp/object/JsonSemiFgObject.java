/*
 * Holds a semi-finished product's id, code and description plus a selection flag that setSelected
 * only assigns.
 */
package rms.printdaily.com.recipeapp.object;

public class JsonSemiFgObject {
	public String id;
	public String code;
	public String description;

	public boolean isSelected;

	public void setSelected(boolean isSelected) {
		this.isSelected = isSelected;
	}
}
