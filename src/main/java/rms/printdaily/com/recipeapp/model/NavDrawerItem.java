package rms.printdaily.com.recipeapp.model;

/**
 * One row of the navigation drawer: its menu code, title and icon resource.
 */
public class NavDrawerItem {
    private String code;
    private String title;
    private int icon;

    public String getCode() {
        return code;
    }

    public String getTitle() {
        return title;
    }

    public int getIcon() {
        return icon;
    }
}
