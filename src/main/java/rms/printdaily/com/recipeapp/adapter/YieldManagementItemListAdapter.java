/*
 * Lists yield-management items by name and type in a RecyclerView and lets the list be narrowed by
 * a typed query. The full list and a filtered view start as the same list from the constructor.
 * Binding, counting and getItems all read the filtered view, and getFilter replaces it with the
 * items whose name contains the query, ignoring case. Tapping a row passes its item and position
 * to the listener given at construction.
 */
package rms.printdaily.com.recipeapp.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filterable;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import rms.printdaily.com.recipeapp.R;
import rms.printdaily.com.recipeapp.object.JsonYieldManagementItemObject;

public class YieldManagementItemListAdapter
        extends RecyclerView.Adapter<YieldManagementItemListAdapter.ViewHolder>
        implements Filterable {
    public class ViewHolder extends RecyclerView.ViewHolder {

        public final LinearLayout container;
        public final TextView lblItemName;
        public final TextView lblItemType;

        public ViewHolder(View v) {
            super(v);
            container = v.findViewById(R.id.container);
            lblItemName = v.findViewById(R.id.lbl_item_name);
            lblItemType = v.findViewById(R.id.lbl_item_type);
        }

        public void bind(final JsonYieldManagementItemObject item, final int position, final YieldManagementItemListAdapter.OnItemClickListener listener) {
            // A new lambda is set on each bind, so a reused holder reports its current item and
            // position rather than those of an earlier bind.
            this.itemView.setOnClickListener(view -> listener.onItemClick(item, position));
        }
    }

    private Context mContext;

    public interface OnItemClickListener {
        void onItemClick(JsonYieldManagementItemObject item, int position);
    }

    private OnItemClickListener mListener;

    /**
     * mDataset is always the list searched by the filter. mDatasetFiltered is what is displayed,
     * and it is the same object as mDataset after construction or after an empty query.
     */
    private List<JsonYieldManagementItemObject> mDataset,
                                                mDatasetFiltered;

    public YieldManagementItemListAdapter(List<JsonYieldManagementItemObject> myDataset,
                                          Context context,
                                          OnItemClickListener listener) {
        this.mContext = context;
        this.mListener = listener;
        this.mDataset = myDataset;
        this.mDatasetFiltered = myDataset;
    }


    @Override
    public YieldManagementItemListAdapter.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                                        int viewType) {
        // create a new view
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.rv_yieldmanagement_item, parent, false);
        YieldManagementItemListAdapter.ViewHolder vs = new YieldManagementItemListAdapter.ViewHolder(v);
        return vs;
    }

    @Override
    public void onBindViewHolder(YieldManagementItemListAdapter.ViewHolder holder, final int position) {
        // - get element from your dataset at this position
        // - replace the contents of the view with that element
        final JsonYieldManagementItemObject item = mDatasetFiltered.get(position);
        holder.lblItemType.setText(item.itemType);
        holder.lblItemName.setText(item.itemName);

        holder.bind(item, position, mListener);
    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        // Counts the filtered view, so the row count agrees with the list onBindViewHolder reads.
        return mDatasetFiltered.size();
    }

    @Override
    public android.widget.Filter getFilter() {
        // The framework calls performFiltering on a worker thread and publishResults on the main
        // thread, where the adapter may notify the RecyclerView.
        return new android.widget.Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {
                String charString = charSequence.toString();
                List<JsonYieldManagementItemObject> result;
                // An empty query brings back the full list itself. Any other query keeps, in
                // order, the items whose lower-cased name contains the lower-cased query, so
                // "flour" keeps "Bread Flour".
                if (charString.isEmpty()) {
                    result = mDataset;
                } else {
                    List<JsonYieldManagementItemObject> filteredList = new ArrayList<>();
                    for (JsonYieldManagementItemObject row : mDataset) {

                        // case-insensitive match on the item name
                        if (row.itemName.toLowerCase().contains(charString.toLowerCase())) {
                            filteredList.add(row);
                        }
                    }

                    result = filteredList;
                }

                FilterResults filterResults = new FilterResults();
                filterResults.values = result;
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                // Missing result values leave the list empty. Both branches call
                // notifyDataSetChanged because every position may now point to a different item.
                if (filterResults != null && filterResults.values != null) {
                    mDatasetFiltered = (List<JsonYieldManagementItemObject>) filterResults.values;
                    notifyDataSetChanged();
                } else {
                    mDatasetFiltered = new ArrayList<>();
                    notifyDataSetChanged();
                }
            }
        };
    }

    /**
     * Returns the filtered view, so an index from the click listener addresses the same item here.
     */
    public List<JsonYieldManagementItemObject> getItems() {
        return mDatasetFiltered;
    }
}
