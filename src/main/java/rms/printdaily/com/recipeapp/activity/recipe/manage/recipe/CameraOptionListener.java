/*
 * Click handler for the camera image in the photo-source dialog: it closes the dialog, then asks
 * the recipe form to start the camera, which creates the target file first.
 */
package rms.printdaily.com.recipeapp.activity.recipe.manage.recipe;

import android.app.Dialog;
import android.view.View;

class CameraOptionListener implements View.OnClickListener {
    final Dialog dialog;
    final ActivityManageRecipeForm activity;

    CameraOptionListener(final ActivityManageRecipeForm activityManageRecipe,
                         final Dialog dialog) {
        this.activity = activityManageRecipe;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        dialog.dismiss();
        activity.StartCamera();
    }
}
