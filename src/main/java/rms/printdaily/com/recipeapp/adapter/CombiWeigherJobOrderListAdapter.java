/*
 * Shows combi weigher job order items in a RecyclerView, one row per item with quantity per box,
 * number of boxes and boxes fulfilled, all three formatted with the same whole-number pattern. The
 * constructor stores the caller's list in both the full and shown fields. onBindViewHolder reads
 * rows from the shown list and passes each item and its position to the click listener through
 * ViewHolder.bind.
 */
package rms.printdaily.com.recipeapp.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import rms.printdaily.com.recipeapp.R;
import rms.printdaily.com.recipeapp.helper.HelperNumber;
import rms.printdaily.com.recipeapp.object.JsonCombiWeigherJobOrderItemObject;

public class CombiWeigherJobOrderListAdapter  extends RecyclerView.Adapter<CombiWeigherJobOrderListAdapter.ViewHolder> {

    /**
     * Both fields refer to the one list given to the constructor, and nothing in this class
     * reassigns them, so the shown list is always the full list.
     */
    private List<JsonCombiWeigherJobOrderItemObject> mDataset, mDatasetFiltered;
    private Context mContext;
    private OnItemClickListener mListener;

    public interface OnItemClickListener {
        void onItemClick(JsonCombiWeigherJobOrderItemObject item, int position);
    }


    public class ViewHolder extends RecyclerView.ViewHolder {
        public final RelativeLayout container;
        public final TextView lblQtyPerBox, lblNoOfBox, lblNoOfBoxFulfilled;

        public ViewHolder(View v) {
            super(v);
            container = (RelativeLayout) v.findViewById(R.id.container);
            lblQtyPerBox = (TextView) v.findViewById(R.id.lbl_quantity_per_box);
            lblNoOfBox = (TextView) v.findViewById(R.id.lbl_no_of_box);
            lblNoOfBoxFulfilled = (TextView) v.findViewById(R.id.lbl_no_of_box_fulfilled);
        }

        /**
         * Called on every bind, so a recycled holder's click listener is replaced and reports the
         * item and position it was last bound to.
         */
        public void bind(final JsonCombiWeigherJobOrderItemObject item, final int position, final OnItemClickListener listener) {
            itemView.setOnClickListener(v -> listener.onItemClick(item, position));
        }
    }

    public CombiWeigherJobOrderListAdapter(List<JsonCombiWeigherJobOrderItemObject> myDataset, Context context, OnItemClickListener listener) {
        mContext = context;
        mListener = listener;
        mDataset = myDataset;
        mDatasetFiltered = myDataset;
    }

    @Override
    public CombiWeigherJobOrderListAdapter.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                                       int viewType) {
        // create a new view
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.rv_combiweigher_joborder_itemlist, parent, false);

        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final JsonCombiWeigherJobOrderItemObject data = mDatasetFiltered.get(position);

        // The pattern "#,##0" has grouping and no fraction digits, and the box counts below reuse
        // it.
        holder.lblQtyPerBox.setText(HelperNumber.Formatter(data.noOfItemPerBox, "#,##0"));
        holder.lblNoOfBox.setText(HelperNumber.Formatter(data.minOrderQuantity, "#,##0"));
        holder.lblNoOfBoxFulfilled.setText(HelperNumber.Formatter(data.quantityFulfilled, "#,##0"));

        holder.bind(data, position, mListener);
    }

    @Override
    public int getItemCount() {
        return mDatasetFiltered.size();
    }

    /**
     * Returns the shown list itself rather than a copy, so changes made by the caller change what
     * the rows show.
     */
    public List<JsonCombiWeigherJobOrderItemObject> getItems() {
       return mDatasetFiltered;
    }
}
