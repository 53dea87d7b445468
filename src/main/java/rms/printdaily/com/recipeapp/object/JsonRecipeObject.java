/*
 * Holds a recipe's identity, public and approval flags, production quantity as text, categories
 * and image paths as public fields.
 */
package rms.printdaily.com.recipeapp.object;

import java.util.List;

public class JsonRecipeObject {
    
    public String id;
    public Boolean isPublic;
    public String publicName;
    public Boolean isApproved;
    public String unitOfMeasurementId;
    public String productionQuantity;
    public String remarks;
    public String uomName;
    public String name;
    public String companyId;
    public List<JsonRecipeCategoryObject> recipeCategories;
    public String thumbnail;
    public String imageLocation;
    public String createdBy;

    /**
     * Starts true; setVisibility takes a primitive boolean and boxes it into this Boolean field.
     */
    public Boolean isVisible = true;
    public void setVisibility(boolean isVisible){
        this.isVisible = isVisible;
    }

}
