/*
 * Shows branches as checkbox rows, keeps each JsonBranchObject's selected flag in step with its
 * checkbox, and reports every change to an OnCheckChangeListener. The list given to the
 * constructor is used directly, so selection changes land in the caller's own objects and list.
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
import rms.printdaily.com.recipeapp.object.JsonBranchObject;

public class RecipeCategoryRecyclerViewAdapter_Branch extends RecyclerView.Adapter<RecipeCategoryRecyclerViewAdapter_Branch.ViewHolder> {
    private List<JsonBranchObject> mDataset;
    private OnCheckChangeListener mListener;

    public RecipeCategoryRecyclerViewAdapter_Branch(List<JsonBranchObject> myDataset, OnCheckChangeListener listener) {
        mDataset = myDataset;
        mListener = listener;
    }

    /**
     * Called after the item's selected flag has already been updated, with the new checked state.
     */
    public interface OnCheckChangeListener {
        void OnCheckedChange(JsonBranchObject item, boolean isChecked);
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.recycler_view_item_branch_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, final int position) {
        final JsonBranchObject item = mDataset.get(position);
        // Check item
        holder.chkSelect.setOnCheckedChangeListener(null);
        holder.lblBranchName.setText(item.name);
        // The old listener was detached just above so that restoring this row's state on a
        // recycled CheckBox does not fire the listener bound for a previous item and flip that
        // item's selection.
        holder.chkSelect.setChecked(item.isSelected);
        holder.chkSelect.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The item is changed in place and stored back at its bound position before the
                // listener is told, so the listener reads the updated state.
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
        public final TextView lblBranchName;

        public ViewHolder(View view) {
            super(view);

            container = view.findViewById(R.id.container);
            chkSelect = view.findViewById(R.id.chk_select);
            lblBranchName = view.findViewById(R.id.lbl_branch_name);
        }

    }


}
