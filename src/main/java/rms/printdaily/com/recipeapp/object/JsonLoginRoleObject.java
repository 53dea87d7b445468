/*
 * Holds a user group id and name with two role flags.
 */
package rms.printdaily.com.recipeapp.object;

public class JsonLoginRoleObject {
    public String userGroupId;
    public String userGroup;
    public boolean isSuperAdmin;
    public boolean isViewOwnRecipe;
}
