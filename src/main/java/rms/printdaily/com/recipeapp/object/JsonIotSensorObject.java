/*
 * Describes one sensor with a reading list that starts empty, separate temperature and humidity
 * threshold objects, and boxed alert flags that may be null.
 */
package rms.printdaily.com.recipeapp.object;

import java.util.ArrayList;
import java.util.List;

public class JsonIotSensorObject {
    public String sensorId;
    public String description;
    public String deviceUID;
    public String deviceType;
    public List<JsonIotReadingObject> readings = new ArrayList<>();

    public JsonIotThresholdObject tempThreshold;
    public JsonIotThresholdObject humiThreshold;

    public Boolean toAlertTemp;
    public Boolean toAlertHumi;
}
