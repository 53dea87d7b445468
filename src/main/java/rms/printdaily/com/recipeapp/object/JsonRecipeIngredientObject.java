/*
 * Holds one recipe ingredient that can nest further ingredients through childRecipeItems, forming
 * a tree of the same type.
 */
package rms.printdaily.com.recipeapp.object;

import java.util.ArrayList;
import java.util.List;

public class JsonRecipeIngredientObject {
    public String id;

    public String recipeId;

    public String category;

    public String childRecipeId;

    public String itemId;

    public String semiFinishedProductId;

    /**
     * Quantity is text, so numeric use needs parsing first.
     */
    public String quantity;

    public String remarks;

    public String unitOfMeasurementId;

    public JsonRecipeIngredientItemObject item;

    public JsonRecipeIngredientUomObject unitOfMeasurement;

    public String itemName;
    public String semiFgName;

    /**
     * Starts as an empty ArrayList, so a leaf ingredient has an empty list rather than null.
     */
    public List<JsonRecipeIngredientObject> childRecipeItems = new ArrayList<JsonRecipeIngredientObject>();
}
