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
import rms.printdaily.com.recipeapp.object.JsonBulkBreakJobItemSummaryObject;

/**
 * Lists bulk-break job item totals, each with a weight and a count. It can be filtered by item
 * name.
 */
public class BulkBreakJobItemSummaryListAdapter extends RecyclerView.Adapter<BulkBreakJobItemSummaryListAdapter.ViewHolder> implements Filterable {

    private List<JsonBulkBreakJobItemSummaryObject> mDataset;
    private List<JsonBulkBreakJobItemSummaryObject> mDatasetFiltered;
    private Context mContext;
    private OnItemClickListener mListener;

    // ---------------------------------------------------------

    // Interface
    public interface OnItemClickListener {

        void onItemClick(JsonBulkBreakJobItemSummaryObject item, int position);
    }

    // ---------------------------------------------------------

    // Provide a reference to the views for each data item
    // Complex data items may need more than one view per item, and
    // you provide access to all the views for a data item in a view holder
    public class ViewHolder extends RecyclerView.ViewHolder {

        public final RelativeLayout container;
        public final TextView lblItemType;
        public final TextView lblItemName;
        public final TextView lblWeight;
        public final TextView lblCount;

        public ViewHolder(View v) {
            super(v);

            container = (RelativeLayout) v.findViewById(R.id.container);
            lblItemType = (TextView) v.findViewById(R.id.lbl_item_type);
            lblItemName = (TextView) v.findViewById(R.id.lbl_item_name);
            lblWeight = (TextView) v.findViewById(R.id.lbl_weight);
            lblCount = (TextView) v.findViewById(R.id.lbl_quantity);
        }

        public void bind(final JsonBulkBreakJobItemSummaryObject item, final int position, final OnItemClickListener listener) {

            // The position is taken from the filtered list when the row is bound, so it indexes
            // getItems, not the full list.
            itemView.setOnClickListener(view -> listener.onItemClick(item, position));
        }
    }

    // Provide a suitable constructor (depends on the kind of dataset)
    public BulkBreakJobItemSummaryListAdapter(List<JsonBulkBreakJobItemSummaryObject> myDataset, Context context, OnItemClickListener listener) {

        mContext = context;
        mListener = listener;

        mDataset = myDataset;
        // Both fields start as the same list. Count, binding and getItems all read the filtered
        // one.
        mDatasetFiltered = myDataset;
    }

    // Create new views (invoked by the layout manager)
    @Override
    public BulkBreakJobItemSummaryListAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // create a new view
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.rv_bulkbreak_summary_item, parent, false);
        ViewHolder vh = new ViewHolder(v);
        return vh;
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // - get element from your dataset at this position
        // - replace the contents of the view with that element
        final JsonBulkBreakJobItemSummaryObject jsonItem = mDatasetFiltered.get(position);

        holder.lblItemName.setText(jsonItem.itemName);
        // The quantity is shown as stored, followed by the item's uomName. Unlike the expected
        // list, nothing is scaled here.
        holder.lblWeight.setText(HelperNumber.Formatter(jsonItem.quantity, "#,##0.###") + " " + jsonItem.uomName);
        // The count is formatted with no decimal places.
        holder.lblCount.setText(HelperNumber.Formatter(jsonItem.count, "#,##0"));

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
                List<JsonBulkBreakJobItemSummaryObject> resultList;

                // An empty query shows the full list again, sharing the same reference.
                if (charString.isEmpty()) {

                    resultList = mDataset;

                } else {

                    List<JsonBulkBreakJobItemSummaryObject> filteredList = new ArrayList<>();

                    // Each row needs a non-null itemName, since it is lowercased without a check.
                    for (JsonBulkBreakJobItemSummaryObject row : mDataset) {

                        // case-insensitive match on the item name
                        if (row.itemName.toLowerCase().contains(charString.toLowerCase())) {
                            filteredList.add(row);
                        }
                    }

                    resultList = filteredList;
                }

                // publishResults assigns this list to mDatasetFiltered on the UI thread.
                FilterResults filterResults = new FilterResults();
                filterResults.values = resultList;
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence charSequence, FilterResults filterResults) {

                // When the results or their values are null, the list is emptied rather than left
                // unchanged.
                if (filterResults == null || filterResults.values == null) {

                    mDatasetFiltered = new ArrayList<>();

                } else {

                    mDatasetFiltered = (List<JsonBulkBreakJobItemSummaryObject>) filterResults.values;
                }

                // Any number of rows may appear or vanish, so the whole data set is refreshed.
                notifyDataSetChanged();
            }
        };
    }

    /**
     * This is the filtered list, which can be a subset of what the adapter was built with.
     */
    public List<JsonBulkBreakJobItemSummaryObject> getItems() {

        return mDatasetFiltered;
    }
}
