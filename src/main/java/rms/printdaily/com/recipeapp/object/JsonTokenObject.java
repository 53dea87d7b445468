/*
 * Holds a login token with user name, companies, two status flags and five JsonAccessObject access
 * sets as public fields; the flags start false and the rest start null.
 */
package rms.printdaily.com.recipeapp.object;

import java.util.List;

public class JsonTokenObject {
    public String userName;

    public String tokenID;

    public List<JsonTokenCompanyObject> companies;

    public boolean isActive;

    public boolean isViewOwnRecipe;

    public JsonAccessObject recipeManageAccess;

    public JsonAccessObject recipeCardAccess;

    public JsonAccessObject categoryManageAccess;

    public JsonAccessObject labelAccess;

    public JsonAccessObject jobAccess;
}
