/*
 * Holds a user record with a case count, an active flag and a visibility flag that setVisibility
 * changes.
 */
package rms.printdaily.com.recipeapp.object;

public class JsonCsoObject {
    public String id;
    public String loginId;
    public String email;
    public String firstName;
    public String lastName;
    public Integer caseOnHandCount;
    public Boolean active;

    /**
     * Starts true, so a new instance stays visible until setVisibility(false) is called.
     */
    public Boolean isVisible = true;
    public void setVisibility(boolean v) {
        this.isVisible = v;
    }
}
