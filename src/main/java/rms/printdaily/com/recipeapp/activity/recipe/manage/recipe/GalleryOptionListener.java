/*
 * Click handler for the gallery image in the photo-source dialog: it dismisses the dialog, then
 * opens the image picker, whose result onActivityResult turns into a file path.
 */
package rms.printdaily.com.recipeapp.activity.recipe.manage.recipe;

import android.app.Dialog;
import android.view.View;

class GalleryOptionListener implements View.OnClickListener {
    final Dialog dialog;
    final ActivityManageRecipeForm activity;

    GalleryOptionListener(final ActivityManageRecipeForm activityManageRecipe,
                          final Dialog dialog) {
        this.activity = activityManageRecipe;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        dialog.dismiss();
        activity.SelectImage();
    }
}
