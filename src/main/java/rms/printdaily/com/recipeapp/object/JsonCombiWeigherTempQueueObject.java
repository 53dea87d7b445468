/*
 * Four strings tying an item id and serial number to a slot and a station number.
 */
package rms.printdaily.com.recipeapp.object;

public class JsonCombiWeigherTempQueueObject {
    public String itemId;
    public String serialNo;
    public String slotNo;
    public String stationNo;
}
