/*
 * Holds an SOP's type, remarks, images, public and approval flags, categories and creator as
 * public fields.
 */
package rms.printdaily.com.recipeapp.object;

import java.util.List;

public class JsonSopObject {
	public String id;
	public String name;
	public String sopTypeId;
	public String remarks;
	public String thumbnail;
	public String imageLocation;
	public Boolean isPublic;
	public Boolean isApproved;
	public String companyId;
	public List<JsonSopCategoryObject> sopCategories;
	public String createdBy;

	/**
	 * Starts true until setVisibility or a direct write changes it.
	 */
	public Boolean isVisible = true;
	public void setVisibility(boolean isVisible){
		this.isVisible = isVisible;
	}
}
