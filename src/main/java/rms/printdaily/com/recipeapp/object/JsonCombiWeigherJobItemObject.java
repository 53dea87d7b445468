/*
 * One weighed item with serial number, nett and gross weight and an isTaken flag that defaults to
 * false.
 */
package rms.printdaily.com.recipeapp.object;

public class JsonCombiWeigherJobItemObject {
    public String id;
    public String serialNo;
    public String itemId;
    public double nettWeight;
    public double grossWeight;
    public boolean isTaken;

}
