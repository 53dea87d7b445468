/*
 * Wraps a list of JsonStepObject entries, which starts as an empty ArrayList rather than null.
 */
package rms.printdaily.com.recipeapp.object;

import java.util.ArrayList;
import java.util.List;

public class JsonRecipeStepObject {
    public List<JsonStepObject> recipeSteps = new ArrayList<JsonStepObject>();

}
