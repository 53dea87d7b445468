/*
 * Shows recipe categories as checkbox rows, keeps each JsonRecipeCategoryObject's selected flag in
 * step with its checkbox, and reports every change to an OnCheckChangeListener. The constructor's
 * list is used directly, so changes are written into the caller's objects and list.
 */
package rms.printdaily.com.recipeapp.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import rms.printdaily.com.recipeapp.R;
import rms.printdaily.com.recipeapp.object.JsonRecipeCategoryObject;

public class RecipeRecyclerViewAdapter_Category extends RecyclerView.Adapter<RecipeRecyclerViewAdapter_Category.ViewHolder> {
    private List<JsonRecipeCategoryObject> mDataset;
    private OnCheckChangeListener mListener;

    public RecipeRecyclerViewAdapter_Category(List<JsonRecipeCategoryObject> myDataset, OnCheckChangeListener listener) {
        mDataset = myDataset;
        mListener = listener;
    }

    /**
     * Called after the item's selected flag has already been updated, with the new checked state.
     */
    public interface OnCheckChangeListener {
        void OnCheckedChange(JsonRecipeCategoryObject item, boolean isChecked);
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.recycler_view_item_category_item2, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, final int position) {
        final JsonRecipeCategoryObject item = mDataset.get(position);
        // Check item
        holder.chkSelect.setOnCheckedChangeListener(null);
        holder.lblCategoryName.setText(item.name);
        // The listener was detached just above so that setting this row's state on a recycled
        // CheckBox does not run the listener left from a previous item and change that item's
        // selection.
        holder.chkSelect.setChecked(item.isSelected);
        holder.chkSelect.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The item is updated in place and stored back at its bound position before the
                // listener is called, so the listener reads the new state.
                item.setSelected(isChecked);
                mDataset.set(position, item);
                mListener.OnCheckedChange(item, isChecked);
            }

        });


    }

    @Override
    public int getItemCount() {
        return mDataset.size();
    }

    /**
     * Holds the row's views, found once when the row is inflated; container is looked up but not
     * used in binding.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public final RelativeLayout container;
        public final CheckBox chkSelect;
        public final TextView lblCategoryName;

        public ViewHolder(View view) {
            super(view);

            container = view.findViewById(R.id.container);
            chkSelect = view.findViewById(R.id.chk_select);
            lblCategoryName = view.findViewById(R.id.lbl_category_name);
        }

    }


}
