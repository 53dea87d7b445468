/*
 * Shows asset cases in a RecyclerView and narrows them with a text query. The adapter keeps a full
 * list and a filtered list. The constructor makes both refer to the same list, and every count,
 * bind and getItems call reads the filtered one. getFilter builds a Filter: performFiltering picks
 * matching rows from the full list, and publishResults swaps the filtered list in and redraws
 * every row. Each bound row reports clicks to the listener with its case and the position it had
 * when bound.
 */
package rms.printdaily.com.recipeapp.adapter;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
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
import rms.printdaily.com.recipeapp.object.JsonAssetCase;

public class AssetCaseListRecyclerViewAdapter extends RecyclerView.Adapter<AssetCaseListRecyclerViewAdapter.ViewHolder> implements Filterable {
    /**
     * Full list that every query is matched against; the adapter itself never changes it.
     */
    private List<JsonAssetCase> mDataset;
    /**
     * List actually shown. It is the same object as mDataset until a non-empty query publishes a
     * new list, and an empty query points it back at mDataset.
     */
    private List<JsonAssetCase> mDatasetFiltered;

    private OnItemClickListener mListener;
    private Context mContext;

    /**
     * Receives the case of a tapped row and the position it had when bound, which is an index into
     * the filtered list.
     */
    public interface OnItemClickListener {
        void onItemClick(JsonAssetCase item, int position);
    }

    // Provide a suitable constructor (depends on the kind of dataset)
    public AssetCaseListRecyclerViewAdapter(List<JsonAssetCase> myDataset, Context context, OnItemClickListener listener) {

        mContext = context;
        mListener = listener;

        mDataset = myDataset;
        mDatasetFiltered = myDataset;
    }

    // Create new views (invoked by the layout manager)
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent,
            int viewType) {
        // create a new view
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.recycler_view_case_mgmt_entry, parent, false);

        ViewHolder vh = new ViewHolder(v);
        return vh;
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        // - get element from your dataset at this position
        // - replace the contents of the view with that element

        JsonAssetCase jac = mDatasetFiltered.get(position);

        holder.lblCaseNo.setText(jac.caseNo);
        holder.lblCaseDate.setText(jac.caseDate);
        holder.lblType.setText(jac.caseType);
        holder.lblStatus.setText(jac.status);
        holder.lblCustomerName.setText(jac.debtorName);
        holder.lblAssetCode.setText(jac.assetCode);
        holder.lblAssetName.setText(jac.assetName);
        // The fixed prefixes are joined by string concatenation, so a null serial number or remark
        // shows as the prefix followed by "null".
        holder.lblSerialNo.setText("S/N: " + jac.assetSerialNo);
        holder.lblRemarks.setText("REMARKS: " + jac.remarks);

        // Status matching ignores case. A status other than these four gets the color the label
        // was inflated with.
        if (jac.status.toLowerCase().equals("assigned")) {
            // Example: a status of "Assigned" lowercases to "assigned" and gets this green.
            holder.lblStatus.setTextColor(Color.rgb(0, 181, 4));
        }
        else if (jac.status.toLowerCase().equals("new")) {
            holder.lblStatus.setTextColor(Color.BLUE);
        }
        else if (jac.status.toLowerCase().equals("closed") || jac.status.toLowerCase().equals("converted")) {
            holder.lblStatus.setTextColor(Color.rgb(111, 57, 4));
        }
        else {
            // Holders are reused for different cases, so without this reset a row would keep the
            // color set for the case it showed before.
            holder.lblStatus.setTextColor(holder.defaultStatusColors);
        }

        // The click handler is replaced on every bind, so a recycled holder reports this case and
        // not the one it showed earlier.
        holder.bind(jac, position, mListener);
    }

    // Return the size of the filtered dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        return mDatasetFiltered.size();
    }

    // Provide a reference to the views for each data item
    // Complex data items may need more than one view per item, and
    // you provide access to all the views for a data item in a view holder
    public class ViewHolder extends RecyclerView.ViewHolder {
        public final RelativeLayout container;
        public final TextView lblCaseNo, lblCaseDate, lblType, lblStatus, lblCustomerName, lblAssetCode, lblAssetName, lblSerialNo, lblRemarks;
        /**
         * Text colors read from the inflated layout before any bind changes them, used for
         * statuses that have no color of their own.
         */
        private final ColorStateList defaultStatusColors;

        public ViewHolder(View v) {
            super(v);

            container = (RelativeLayout)v.findViewById(R.id.container);
            lblCaseNo = (TextView)v.findViewById(R.id.label_lodge_no);
            lblCaseDate = (TextView)v.findViewById(R.id.label_lodge_date);
            lblType = (TextView)v.findViewById(R.id.label_type);
            lblStatus = (TextView)v.findViewById(R.id.lbl_status);
            lblCustomerName = (TextView)v.findViewById(R.id.label_customer_name);
            lblAssetCode = (TextView)v.findViewById(R.id.label_asset_code);
            lblAssetName = (TextView)v.findViewById(R.id.label_asset_name);
            lblSerialNo = (TextView)v.findViewById(R.id.label_serial_no);
            lblRemarks = (TextView)v.findViewById(R.id.label_remarks);
            defaultStatusColors = lblStatus.getTextColors();

        }

        /**
         * The position is captured at bind time, so after the filtered list changes a click
         * reports the index the row had at its last bind.
         */
        public void bind(final JsonAssetCase item, final int position, final OnItemClickListener listener) {
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    listener.onItemClick(item, position);
                }
            });
        }
    }

    @Override
    public Filter getFilter() {
        // A new Filter is created on each call. Filter runs performFiltering on a worker thread
        // and publishResults on the main thread, so the shown list is only replaced on the main
        // thread.
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {
                String charString = charSequence.toString();
                List<JsonAssetCase> result;
                // An empty query restores the full list object itself, not a copy.
                if (charString.isEmpty()) {
                    result = mDataset;
                }
                else {
                    List<JsonAssetCase> filteredList = new ArrayList<>();
                    for (JsonAssetCase row : mDataset) {

                        // Null fields count as empty text, so they match no non-empty query
                        // instead of throwing.
                        String name = (row.name == null ? "" : row.name);
                        String debtorName =(row.debtorName == null ? "" : row.debtorName);
                        String branchName = (row.branchName == null ? "" : row.branchName);
                        String supplierName = (row.supplierName == null ? "" : row.supplierName);
                        String assetSerialNo = (row.assetSerialNo == null ? "" : row.assetSerialNo);
                        String assetName = (row.assetName == null ? "" : row.assetName);
                        String assetDesc = (row.assetDesc == null ? "" : row.assetDesc);
                        String invoiceNo =  (row.invoiceNo == null ? "" : row.invoiceNo);

                        // keep the row if any searchable field contains the query, ignoring case
                        if (name.toLowerCase().contains(charString.toLowerCase()) ||
                                debtorName.toLowerCase().contains(charString.toLowerCase()) ||
                                branchName.toLowerCase().contains(charString.toLowerCase()) ||
                                supplierName.toLowerCase().contains(charString.toLowerCase()) ||
                                assetSerialNo.toLowerCase().contains(charString.toLowerCase()) ||
                                assetName.toLowerCase().contains(charString.toLowerCase()) ||
                                assetDesc.toLowerCase().contains(charString.toLowerCase()) ||
                                invoiceNo.toLowerCase().contains(charString.toLowerCase())) {
                            // A row is kept on a case-insensitive substring match in any of eight
                            // fields, some of which the row never displays. For example, the query
                            // "ab" keeps a case whose debtorName is "Abel".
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
                // When no values arrive, the shown list becomes empty rather than keeping the old
                // rows; either way every row is redrawn.
                if (filterResults != null && filterResults.values != null) {
                    mDatasetFiltered = (List<JsonAssetCase>) filterResults.values;
                    // refresh the list with filtered data
                    notifyDataSetChanged();
                }
                else {
                    mDatasetFiltered = new ArrayList<JsonAssetCase>();
                    notifyDataSetChanged();
                }
            }
        };
    }

    /**
     * Returns the filtered list, so a position from the click listener indexes into it.
     */
    public List<JsonAssetCase> getItems() {
        return mDatasetFiltered;
    }
}
