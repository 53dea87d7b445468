/*
 * Lists branches with one checkbox each, whose ticked state comes from
 * JsonBranchObject.isSelected. Each tick or untick writes the new state back into that object and
 * reports it to OnCheckChangeListener. There is no filtering, so positions index mDataset
 * directly.
 */
package rms.printdaily.com.recipeapp.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import rms.printdaily.com.recipeapp.R;
import rms.printdaily.com.recipeapp.object.JsonBranchObject;

public class SopCategoryRecyclerViewAdapter_Branch extends RecyclerView.Adapter<SopCategoryRecyclerViewAdapter_Branch.ViewHolder> {

    private List<JsonBranchObject> mDataset;
    private OnCheckChangeListener mListener;

    public SopCategoryRecyclerViewAdapter_Branch(List<JsonBranchObject> myDataset, OnCheckChangeListener listener) {
        mListener = listener;
        mDataset = myDataset;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.recycler_view_item_branch_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        final JsonBranchObject obj = mDataset.get(position);
        // Cleared before setChecked so that restoring a recycled holder's state does not fire the
        // previous row's listener and change that row's object.
        holder.chkSelect.setOnCheckedChangeListener(null);
        holder.lblBranchName.setText(obj.name);
        // State is read from the object, so selections survive scrolling and view recycling.
        holder.chkSelect.setChecked(obj.isSelected);
        holder.chkSelect.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Updates the object in place, stores it back at the position captured at bind
                // time, then tells the listener, which must be non-null.
                obj.setSelected(isChecked);
                mDataset.set(position, obj);
                mListener.OnCheckedChange(obj, isChecked);
            }
        });

    }

    @Override
    public int getItemCount() {
        // One row per branch in the list given to the constructor.
        return mDataset.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        public final RelativeLayout container;
        public final TextView lblBranchName;
        public final CheckBox chkSelect;

        public ViewHolder(View v) {
            super(v);
            container = v.findViewById(R.id.container);
            chkSelect = v.findViewById(R.id.chk_select);
            lblBranchName = v.findViewById(R.id.lbl_branch_name);
        }
    }

    public interface OnCheckChangeListener {
        void OnCheckedChange(JsonBranchObject item, boolean isChecked);
    }
}
