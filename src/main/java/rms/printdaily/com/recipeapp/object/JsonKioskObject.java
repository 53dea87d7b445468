/*
 * Holds a kiosk's id, code and name as three strings.
 */
package rms.printdaily.com.recipeapp.object;

public class JsonKioskObject {
    public String id;
    public String kioskCode;
    public String kioskName;
}
