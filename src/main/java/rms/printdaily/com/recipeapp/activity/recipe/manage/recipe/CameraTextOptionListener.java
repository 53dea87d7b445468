/*
 * Click handler for the camera label in the same dialog. It acts like the camera image handler,
 * dismissing the dialog before calling StartCamera on the form.
 */
package rms.printdaily.com.recipeapp.activity.recipe.manage.recipe;

import android.app.Dialog;
import android.view.View;

class CameraTextOptionListener implements View.OnClickListener {
    final Dialog dialog;
    final ActivityManageRecipeForm activity;

    CameraTextOptionListener(final ActivityManageRecipeForm activityManageRecipe,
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
