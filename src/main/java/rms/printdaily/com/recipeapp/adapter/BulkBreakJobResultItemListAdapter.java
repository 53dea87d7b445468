/*
 * Shows the result items of a bulk break job as numbered rows with a quantity and unit, and lets
 * the list be narrowed by item name. RecyclerView makes holders in onCreateViewHolder and fills
 * them in onBindViewHolder from mDatasetFiltered, which is also what getItemCount and getItems
 * read. The Filter from getFilter builds a new list from mDataset and publishResults swaps it into
 * mDatasetFiltered before redrawing, so mDataset stays the full source and mDatasetFiltered is the
 * shown view. A row click reports the item and its index in the list shown at bind time.
 */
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
import rms.printdaily.com.recipeapp.object.JsonBulkBreakJobResultItemObject;

public class BulkBreakJobResultItemListAdapter extends RecyclerView.Adapter<BulkBreakJobResultItemListAdapter.ViewHolder> implements Filterable {

    // Provide a reference to the views for each data item
    // Complex data items may need more than one view per item, and
    // you provide access to all the views for a data item in a view holder
    public  class ViewHolder extends RecyclerView.ViewHolder {

        public final RelativeLayout container;
        public final TextView lblRowNo;
        public final TextView lblWeight;
        public final TextView lblUom;

        public ViewHolder(View v) {
            super(v);
            container = v.findViewById(R.id.container);
            lblRowNo = (TextView) v.findViewById(R.id.lbl_row_no);
            lblWeight = (TextView) v.findViewById(R.id.lbl_weight);
            lblUom = (TextView) v.findViewById(R.id.lbl_uom);
        }

        /**
         * The lambda captures position when the row is bound, so after a filter it is the index in
         * mDatasetFiltered, not in the caller's original list.
         */
        public void bind(final JsonBulkBreakJobResultItemObject item, final int position, final OnItemClickListener listener) {
            itemView.setOnClickListener(v -> listener.onItemClick(item, position));
        }
    }

    public interface OnItemClickListener {
        void onItemClick(JsonBulkBreakJobResultItemObject item, int position);
    }

    /**
     * mDataset is only read by the filter as the source to search. mDatasetFiltered drives every
     * adapter method and is replaced wholesale on each filter pass.
     */
    private List<JsonBulkBreakJobResultItemObject> mDataset;
    private List<JsonBulkBreakJobResultItemObject> mDatasetFiltered;
    private Context mContext;
    private OnItemClickListener mListener;

    // Provide a suitable constructor (depends on the kind of dataset)
    public BulkBreakJobResultItemListAdapter(List<JsonBulkBreakJobResultItemObject> myDataset, Context context, OnItemClickListener listener) {
        mContext = context;
        mListener = listener;
        mDataset = myDataset;
        // Both fields start as the same list object, so until a filter replaces mDatasetFiltered,
        // changes the caller makes to that list show up in the adapter too.
        mDatasetFiltered = myDataset;
    }

    // Create new views (invoked by the layout manager)
    @Override
    public BulkBreakJobResultItemListAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.rv_digital_scale_item, parent, false);

        BulkBreakJobResultItemListAdapter.ViewHolder vh = new BulkBreakJobResultItemListAdapter.ViewHolder(v);
        return vh;
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(BulkBreakJobResultItemListAdapter.ViewHolder holder, int position) {

        JsonBulkBreakJobResultItemObject product = mDatasetFiltered.get(position);

        // Numbering follows the shown position, so the first visible row reads "1)" even when a
        // filter has hidden earlier items.
        holder.lblRowNo.setText((position + 1) + ")");
        // The quantity goes through HelperNumber.Formatter with the pattern "#,##0.###"; in
        // DecimalFormat notation that groups thousands and keeps at most three decimals.
        holder.lblWeight.setText((HelperNumber.Formatter(product.quantity, "#,##0.###")));
        holder.lblUom.setText(product.uomName);

        // Attach listener for item click
        holder.bind(product, position, mListener);
    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        return mDatasetFiltered.size();
    }

    @Override
    public Filter getFilter() {
        // Android's Filter runs performFiltering on a worker thread and publishResults on the UI
        // thread, so only publishResults touches the adapter state and calls notifyDataSetChanged.
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {
                String search = charSequence.toString();
                List<JsonBulkBreakJobResultItemObject> result;
                if (search.isEmpty()) {
                    // An empty search hands back mDataset itself, so after clearing the search
                    // both fields point to the same list again.
                    result = mDataset;
                } else {
                    List<JsonBulkBreakJobResultItemObject> tempfilteredList = new ArrayList<JsonBulkBreakJobResultItemObject>();
                    // Both sides are lower-cased, so the match ignores case and can hit anywhere
                    // in the name: "FLO" matches "Wheat flour".
                    for (JsonBulkBreakJobResultItemObject data : mDataset) {
                        // Match the search text against the item name
                        if (data.itemName.toLowerCase().contains(search.toLowerCase())) {
                            tempfilteredList.add(data);
                        }
                    }
                    result = tempfilteredList;
                }
                FilterResults filterResults = new FilterResults();
                filterResults.values = result;
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                // The else branch shows an empty list rather than keeping stale rows when no
                // values come back.
                if (filterResults != null && filterResults.values != null) {
                    mDatasetFiltered = (List<JsonBulkBreakJobResultItemObject>) filterResults.values;
                    notifyDataSetChanged();
                } else {
                    mDatasetFiltered = new ArrayList<>();
                    notifyDataSetChanged();
                }
            }
        };
    }

    /**
     * Returns the live filtered list, so it holds only the rows currently shown, in shown order.
     */
    public List<JsonBulkBreakJobResultItemObject> getItems() {
        return mDatasetFiltered;
    }
}
