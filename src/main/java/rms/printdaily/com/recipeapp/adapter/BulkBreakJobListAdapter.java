/*
 * Shows bulk-break job records in a RecyclerView that can be narrowed by a text query. The adapter
 * keeps the full list and a separate list of the rows currently shown. Binding and item count read
 * only the shown list. The filter reads the full list, builds the matching rows in
 * performFiltering, and then swaps them in through publishResults before redrawing. Each row's
 * click passes its item and bound position to the listener given at construction.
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
import rms.printdaily.com.recipeapp.helper.HelperString;
import rms.printdaily.com.recipeapp.object.JsonBulkBreakJobObject;

public class BulkBreakJobListAdapter extends RecyclerView.Adapter<BulkBreakJobListAdapter.ViewHolder> implements Filterable {

    /**
     * Full, unfiltered list; every filter pass reads from this, never from the shown list.
     */
    private List<JsonBulkBreakJobObject> mDataset;
    /**
     * Rows currently displayed; positions passed to binding and clicks index into this list, and
     * publishResults replaces it.
     */
    private List<JsonBulkBreakJobObject> mDatasetFiltered;
    private Context mContext;
    private OnItemClickListener mListener;

    // ---------------------------------------------------------

    // Interface
    public interface OnItemClickListener {

        /**
         * The position is the row's index in the filtered list when it was bound, which can differ
         * from its index in the full list.
         */
        void onItemClick(JsonBulkBreakJobObject item, int position);
    }

    // ---------------------------------------------------------

    // Provide a reference to the views for each data item
    // Complex data items may need more than one view per item, and
    // you provide access to all the views for a data item in a view holder
    public class ViewHolder extends RecyclerView.ViewHolder {

        public final RelativeLayout container;
        public final TextView lblJobNo;
        public final TextView lblStatus;
        public final TextView lblJobDate;
        public final TextView lblItemName;
        public final TextView lblYmDesc;
        public final TextView lblQuantity;
        public final TextView lblUsergroup;
        public final TextView lblRemarks;

        public ViewHolder(View v) {
            super(v);

            container = (RelativeLayout) v.findViewById(R.id.container);
            lblJobNo = (TextView) v.findViewById(R.id.lbl_job_no);
            lblStatus = (TextView) v.findViewById(R.id.lbl_job_status);
            lblJobDate = (TextView) v.findViewById(R.id.lbl_job_date);
            lblItemName = (TextView) v.findViewById(R.id.lbl_item_name);
            lblYmDesc = (TextView) v.findViewById(R.id.lbl_ym_desc);
            lblQuantity = (TextView) v.findViewById(R.id.lbl_quantity);
            lblUsergroup = (TextView) v.findViewById(R.id.lbl_usergroup);
            lblRemarks = (TextView) v.findViewById(R.id.lbl_remarks);
        }

        public void bind(final JsonBulkBreakJobObject item, final int position, final OnItemClickListener listener) {

            // The listener is called directly, so a null listener makes any row click throw a
            // NullPointerException.
            itemView.setOnClickListener(view -> listener.onItemClick(item, position));
        }
    }

    // Provide a suitable constructor (depends on the kind of dataset)
    public BulkBreakJobListAdapter(List<JsonBulkBreakJobObject> myDataset, Context context, OnItemClickListener listener) {

        mContext = context;
        mListener = listener;

        // Both fields hold the same list reference until the first filter result is published, so
        // changes the caller makes to its list show up in both.
        mDataset = myDataset;
        mDatasetFiltered = myDataset;
    }

    // Create new views (invoked by the layout manager)
    @Override
    public BulkBreakJobListAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // create a new view
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.rv_bulkbreak_joblist, parent, false);
        ViewHolder vh = new ViewHolder(v);
        return vh;
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // - get element from your dataset at this position
        // - replace the contents of the view with that element
        final JsonBulkBreakJobObject jsonItem = mDatasetFiltered.get(position);

        holder.lblJobNo.setText(jsonItem.jobNo);
        holder.lblStatus.setText(jsonItem.status);
        holder.lblJobDate.setText(jsonItem.jobDateText);
        holder.lblItemName.setText(jsonItem.itemName);
        holder.lblYmDesc.setText(jsonItem.ymDesc);
        // The quantity is formatted with the pattern #,##0.### and followed by a space and the
        // unit name.
        holder.lblQuantity.setText(HelperNumber.Formatter(jsonItem.quantity,"#,##0.###") + " " + jsonItem.uomName);
        holder.lblUsergroup.setText(jsonItem.actionBy);
        // Null or empty remarks are shown as a dash so the row never shows a blank remarks field.
        holder.lblRemarks.setText(HelperString.IsNullOrEmpty(jsonItem.remarks) ? "-" : jsonItem.remarks);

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
                List<JsonBulkBreakJobObject> resultList;

                // An empty query returns the full list itself rather than a copy, so clearing the
                // search shows every row again.
                if (charString.isEmpty()) {

                    resultList = mDataset;

                } else {

                    List<JsonBulkBreakJobObject> filteredList = new ArrayList<>();

                    // The checks run in order: job number, item name, description, user, then
                    // remarks. Because the branches are chained with else-if, a row is added at
                    // most once. For example, the query "ab" matching both the job number and the
                    // remarks adds that row once.
                    for (JsonBulkBreakJobObject row : mDataset) {

                        // case-insensitive match on job no, item name, description, user or remarks
                        if (row.jobNo.toLowerCase().contains(charString.toLowerCase())) {

                            filteredList.add(row);

                        } else if(!HelperString.IsNullOrEmpty(row.itemName) && row.itemName.toLowerCase().contains(charString.toLowerCase())) {

                            filteredList.add(row);

                        } else if(!HelperString.IsNullOrEmpty(row.ymDesc) && row.ymDesc.toLowerCase().contains(charString.toLowerCase())) {

                            filteredList.add(row);

                        } else if(!HelperString.IsNullOrEmpty(row.actionBy) && row.actionBy.toLowerCase().contains(charString.toLowerCase())) {

                            filteredList.add(row);

                        } else if(!HelperString.IsNullOrEmpty(row.remarks) && row.remarks.toLowerCase().contains(charString.toLowerCase())) {

                            filteredList.add(row);
                        }
                    }

                    resultList = filteredList;
                }

                // publishResults assigns this list on the UI thread.
                FilterResults filterResults = new FilterResults();
                filterResults.values = resultList;
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence charSequence, FilterResults filterResults) {

                // Missing results become an empty list, so getItemCount returns 0 instead of
                // failing.
                if (filterResults == null || filterResults.values == null) {

                    mDatasetFiltered = new ArrayList<>();

                } else {

                    // performFiltering always stores a List of this type in values, so this
                    // unchecked cast holds for results produced by this filter.
                    mDatasetFiltered = (List<JsonBulkBreakJobObject>) filterResults.values;
                }

                // The whole list is redrawn because the new filtered set can differ from the old
                // one at any position.
                notifyDataSetChanged();
            }
        };
    }

    /**
     * Returns the shown list rather than the full one. Before any filter has run, this is the same
     * list passed to the constructor.
     */
    public List<JsonBulkBreakJobObject> getItems() {

        return mDatasetFiltered;
    }
}
