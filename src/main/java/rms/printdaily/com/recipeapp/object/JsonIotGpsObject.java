/*
 * Wraps a list of gwReadings that starts empty rather than null.
 */
package rms.printdaily.com.recipeapp.object;

import java.util.ArrayList;
import java.util.List;

public class JsonIotGpsObject {
    public List<JsonIotGpsReadingObject> gwReadings = new ArrayList<>();
}
