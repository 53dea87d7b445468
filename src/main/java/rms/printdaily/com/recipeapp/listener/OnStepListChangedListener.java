/*
 * Single-method callback that passes an implementer one changed JsonStepObject.
 */
package rms.printdaily.com.recipeapp.listener;

import rms.printdaily.com.recipeapp.object.JsonStepObject;

public interface OnStepListChangedListener {
    void onItemChanged(JsonStepObject item);
}
