/*
 * Lists SOP categories with a checkbox each, whose checked state comes from
 * JsonSopCategoryObject.isSelected. Each change writes the new state into the category object and
 * passes it to OnCheckChangeListener. There is no filter, so positions index mDataset directly.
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
import rms.printdaily.com.recipeapp.object.JsonSopCategoryObject;

public class SopRecyclerViewAdapter_Category extends RecyclerView.Adapter<SopRecyclerViewAdapter_Category.ViewHolder> {

    private List<JsonSopCategoryObject> mDataset;
    private OnCheckChangeListener mListener;

    public SopRecyclerViewAdapter_Category(List<JsonSopCategoryObject> myDataset, OnCheckChangeListener listener) {
        mListener = listener;
        mDataset = myDataset;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.recycler_view_item_category_item2, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        final JsonSopCategoryObject obj = mDataset.get(position);
        // The old listener is removed first, so that setChecked on a recycled holder does not fire
        // the previous row's callback and change that row's selection.
        holder.chkSelect.setOnCheckedChangeListener(null);
        holder.lblCategoryName.setText(obj.name);
        // State comes from the object, so ticks persist through scrolling and recycling.
        holder.chkSelect.setChecked(obj.isSelected);
        holder.chkSelect.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Updates the object in place, writes it back at the bind-time position, then
                // notifies the listener, which must be non-null.
                obj.setSelected(isChecked);
                mDataset.set(position, obj);
                mListener.OnCheckedChange(obj, isChecked);
            }
        });

    }

    @Override
    public int getItemCount() {
        // One row per category in the constructor's list.
        return mDataset.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        public final RelativeLayout container;
        public final TextView lblCategoryName;
        public final CheckBox chkSelect;

        public ViewHolder(View v) {
            super(v);
            container = v.findViewById(R.id.container);
            chkSelect = v.findViewById(R.id.chk_select);
            lblCategoryName = v.findViewById(R.id.lbl_category_name);
        }
    }

    public interface OnCheckChangeListener {
        void OnCheckedChange(JsonSopCategoryObject item, boolean isChecked);
    }
}
