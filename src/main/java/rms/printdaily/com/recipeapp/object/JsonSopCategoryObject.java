/*
 * Holds an SOP category in the same shape as JsonRecipeCategoryObject: branches, an
 * isComplimentary that starts null, isVisible starting true and isSelected starting false, set
 * only by plain assignment.
 */
package rms.printdaily.com.recipeapp.object;

import java.util.List;

public class JsonSopCategoryObject {
	public String id;
	public String name;
	public String description;
	public String thumbnail;
	public String imageLocation;

	public List<JsonBranchObject> branches;

	public Boolean isComplimentary;

	public Boolean isVisible = true;

	public Boolean isSelected = false;

	public void setSelected(Boolean isSelected){
		this.isSelected = isSelected;
	}

	public void setVisibility(boolean isVisible){
		this.isVisible = isVisible;
	}
}
