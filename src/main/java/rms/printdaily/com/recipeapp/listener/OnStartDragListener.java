/*
 * Single-method callback that hands an implementer a RecyclerView.ViewHolder when a drag starts.
 */
package rms.printdaily.com.recipeapp.listener;

import androidx.recyclerview.widget.RecyclerView;

public interface OnStartDragListener {
    void onStartDrag(RecyclerView.ViewHolder viewHolder);
}
