/*
 * Declares two no-argument callbacks signalling an item's selection and its clearing.
 */
package rms.printdaily.com.recipeapp.utility;

public interface ItemTouchHelperViewHolder {

    void onItemSelected();

    void onItemClear();
}
