/*
 * Holds a user's ids, names, department and group; both boolean flags start false.
 */
package rms.printdaily.com.recipeapp.object;

public class JsonUserObject {
    public String id;
    public String loginId;
    public String fullname;
    public String firstName;
    public String lastName;
    public String department;
    public String userGroup;
    public boolean active;
    public boolean isSuperAdmin;
}
