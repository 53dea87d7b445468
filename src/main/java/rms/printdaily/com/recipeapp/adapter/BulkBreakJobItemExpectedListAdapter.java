package rms.printdaily.com.recipeapp.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import rms.printdaily.com.recipeapp.R;
import rms.printdaily.com.recipeapp.helper.HelperNumber;
import rms.printdaily.com.recipeapp.object.JsonYieldManagementItemObject;

/**
 * Lists expected yield items with a weight scaled by the source quantity. It can be filtered by
 * item name.
 */
public class BulkBreakJobItemExpectedListAdapter extends RecyclerView.Adapter<BulkBreakJobItemExpectedListAdapter.ViewHolder> implements Filterable {

    private List<JsonYieldManagementItemObject> mDataset;
    private List<JsonYieldManagementItemObject> mDatasetFiltered;
    private Context mContext;
    private OnItemClickListener mListener;
    /**
     * This multiplies each item's quantity to give the weight shown.
     */
    private double mSourceQty;

    // Interface
    public interface OnItemClickListener {

        void onItemClick(JsonYieldManagementItemObject item, int position);
    }

    // Provide a reference to the views for each data item
    // Complex data items may need more than one view per item, and
    // you provide access to all the views for a data item in a view holder
    public class ViewHolder extends RecyclerView.ViewHolder {

        public final RelativeLayout container;
        public final TextView lblItemName;
        public final TextView lblWeight;
        public final TextView lblPercent;

        public ViewHolder(View v) {
            super(v);

            container = (RelativeLayout) v.findViewById(R.id.container);
            lblItemName = (TextView) v.findViewById(R.id.lbl_item_name);
            lblWeight = (TextView) v.findViewById(R.id.lbl_weight);
            lblPercent = (TextView) v.findViewById(R.id.lbl_percent);
        }

        public void bind(final JsonYieldManagementItemObject item, final int position, final OnItemClickListener listener) {

            // The position is the one in the filtered list at bind time.
            itemView.setOnClickListener(view -> listener.onItemClick(item, position));
        }
    }

    // Provide a suitable constructor (depends on the kind of dataset)
    public BulkBreakJobItemExpectedListAdapter(List<JsonYieldManagementItemObject> myDataset, Context context, double sourceQty, OnItemClickListener listener) {

        mContext = context;
        mListener = listener;

        mDataset = myDataset;
        // Both fields start as the same list. The filtered one drives the count, binding and
        // getItems.
        mDatasetFiltered = myDataset;
        mSourceQty = sourceQty;
    }

    // Create new views (invoked by the layout manager)
    @Override
    public BulkBreakJobItemExpectedListAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // create a new view
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.rv_bulkbreak_expected_item, parent, false);
        ViewHolder vh = new ViewHolder(v);
        return vh;
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // - get element from your dataset at this position
        // - replace the contents of the view with that element
        final JsonYieldManagementItemObject jsonItem = mDatasetFiltered.get(position);
        // For example, a source quantity of 25 and an item quantity of 0.4 give a weight of 10,
        // shown with the item's uomName.
        double weight = mSourceQty * jsonItem.quantity;

        holder.lblItemName.setText(jsonItem.itemName);
        holder.lblWeight.setText(HelperNumber.Formatter(weight, "#,##0.###") + " " + jsonItem.uomName);
        // The percent comes straight from yieldPercent; it is not derived from the weight.
        holder.lblPercent.setText(HelperNumber.Formatter(jsonItem.yieldPercent, "#,##0.##") + " %");

        holder.bind(jsonItem, position, mListener);
    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {

        return mDatasetFiltered.size();
    }

    // ---------------------------------------------------------
    // Used by Filter
    // ---------------------------------------------------------

    @Override
    public Filter getFilter() {

        return new Filter() {

            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {

                String charString = charSequence.toString();
                List<JsonYieldManagementItemObject> result;

                // An empty query restores the full list itself, not a copy.
                if (charString.isEmpty()) {

                    result = mDataset;

                } else {

                    List<JsonYieldManagementItemObject> filteredList = new ArrayList<>();

                    // Every row's itemName must be non-null here, or toLowerCase throws.
                    for (JsonYieldManagementItemObject row : mDataset) {

                        // case-insensitive match on the item name
                        if (row.itemName.toLowerCase().contains(charString.toLowerCase())) {
                            filteredList.add(row);
                        }
                    }

                    result = filteredList;
                }

                // publishResults assigns this list to mDatasetFiltered.
                FilterResults filterResults = new FilterResults();
                filterResults.values = result;
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence charSequence, FilterResults filterResults) {

                // Missing results leave an empty list, so nothing is shown.
                if (filterResults == null || filterResults.values == null) {

                    mDatasetFiltered = new ArrayList<>();

                } else {

                    mDatasetFiltered = (List<JsonYieldManagementItemObject>) filterResults.values;
                }

                // The filtered contents can change in any way, so the whole list is redrawn.
                notifyDataSetChanged();
            }
        };
    }

    /**
     * This returns the filtered list, so its positions match those reported by clicks.
     */
    public List<JsonYieldManagementItemObject> getItems() {

        return mDatasetFiltered;
    }
}
