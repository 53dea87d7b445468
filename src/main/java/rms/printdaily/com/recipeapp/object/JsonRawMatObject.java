/*
 * Holds a raw material's id, code and descriptions plus a selection flag that setSelected only
 * assigns.
 */
package rms.printdaily.com.recipeapp.object;

public class JsonRawMatObject {
	public String id;
	public String description;
	public String code;
	public String shortDescription;

	public boolean isSelected;

	public void setSelected(boolean isSelected) {
		this.isSelected = isSelected;
	}
}
