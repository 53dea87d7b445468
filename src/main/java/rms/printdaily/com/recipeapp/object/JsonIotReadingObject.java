/*
 * Holds one timestamped temperature, humidity and pH reading alongside humidity and
 * temperature-range threshold values, display text and a symbol.
 */
package rms.printdaily.com.recipeapp.object;

public class JsonIotReadingObject {
    public String timestamp;
    public float temperature;
    public float humidity;
    public float phLevel;

    public float threshold_H;
    public float threshold_T_RangeStart;
    public float threshold_T_RangeEnd;

    public String createdDateText;

    public String symbolText;
    public String symbol;
}
