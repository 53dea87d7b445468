/*
 * Holds one timestamped reading: coordinates as strings, plus speed, temperature, temperatureF and
 * humidity as doubles.
 */
package rms.printdaily.com.recipeapp.object;

public class JsonIotGpsReadingObject {
    public String timestamp;
    public String description;
    public String gpsLat;
    public String gpsLng;
    public double speedKph;
    public double temperature;
    public double temperatureF;
    public double humidity;
}
