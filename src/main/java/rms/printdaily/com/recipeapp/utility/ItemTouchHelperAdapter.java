/*
 * Declares callbacks reporting an item moved between positions or dismissed.
 */
package rms.printdaily.com.recipeapp.utility;

public interface ItemTouchHelperAdapter {

    void onItemMove(int fromPosition, int toPosition);

    void onItemDismiss(int position);
}
