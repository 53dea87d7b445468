/*
 * A kiosk main menu category: image, name, enabled flag, remarks.
 */
package rms.printdaily.com.recipeapp.object;

public class KioskMainMenuObject {
    public String id;
    public int categoryImageResource;
    public String categoryName;
    public boolean isEnabled;
    public String remarks;
}
