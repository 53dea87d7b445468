/*
 * Shows asset case records in a RecyclerView list with a live text filter. The constructor stores
 * the caller's list as both the full dataset and the visible one. getFilter builds a Filter whose
 * performFiltering picks matching cases from the full list and whose publishResults swaps the
 * visible list and redraws. onBindViewHolder and getItemCount read only the visible list, so the
 * positions passed to the click listener are positions in the filtered view. Each row fills its
 * text fields, colors the status label, and wires a tap to the OnItemClickListener given at
 * construction.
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

public class AssetIssueListRecyclerViewAdapter extends RecyclerView.Adapter<AssetIssueListRecyclerViewAdapter.ViewHolder> implements Filterable {

    /**
     * Full, unfiltered list; every filter run searches this one.
     */
    private List<JsonAssetCase> mDataset;
    /**
     * List currently displayed. It starts as the same object as mDataset and is replaced each time
     * filter results are published; getItems returns it.
     */
    private List<JsonAssetCase> mDatasetFiltered;
    private Context mContext;
    private OnItemClickListener mListener;

    /**
     * Callback for row taps, receiving the case and its position in the visible list at bind time.
     */
    public interface OnItemClickListener {
        void onItemClick(JsonAssetCase item, int position);
    }

    // Provide a suitable constructor (depends on the kind of dataset)
    public AssetIssueListRecyclerViewAdapter(List<JsonAssetCase> myDataset, Context context, OnItemClickListener listener) {
        mContext = context;
        mListener = listener;
        mDataset = myDataset;
        // Both fields point to the caller's list, so until a filter publishes, getItems returns
        // that same list object.
        mDatasetFiltered = myDataset;
    }


    // Create new views (invoked by the layout manager)
    @Override
    public AssetIssueListRecyclerViewAdapter.ViewHolder onCreateViewHolder(ViewGroup parent,
                                    int viewType) {
        // create a new view
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.recycler_view_asset_logde, parent, false);

        return new AssetIssueListRecyclerViewAdapter.ViewHolder(v);
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(AssetIssueListRecyclerViewAdapter.ViewHolder holder, int position) {

        // Position indexes the filtered list, not mDataset.
        JsonAssetCase jsonAssetCase = mDatasetFiltered.get(position);

        holder.lblCaseNo.setText(jsonAssetCase.caseNo);
        holder.lblCaseDate.setText(jsonAssetCase.caseDate);
        holder.lblType.setText(jsonAssetCase.caseType);
        holder.lblStatus.setText(jsonAssetCase.status);
        holder.lblSupplierName.setText(jsonAssetCase.supplierName);
        holder.lblAssetCode.setText(jsonAssetCase.assetCode);
        holder.lblAssetName.setText(jsonAssetCase.assetName);
        // Serial number and remarks get a fixed label prefix here rather than in the layout.
        holder.lblSerialNo.setText("S/N: " + jsonAssetCase.assetSerialNo);
        holder.lblRemarks.setText("REMARKS: " + jsonAssetCase.remarks);

        // Status is compared case-insensitively, so "Assigned" and "ASSIGNED" get the same color.
        // Any other status uses the text color the view was inflated with.
        if (jsonAssetCase.status.toLowerCase().equals("assigned")){
            holder.lblStatus.setTextColor(Color.rgb(0,181,4));
        } else if (jsonAssetCase.status.toLowerCase().equals("new")) {
            holder.lblStatus.setTextColor(Color.BLUE);
        } else if ((jsonAssetCase.status.toLowerCase().equals("closed"))||
                   (jsonAssetCase.status.toLowerCase().equals("converted"))) {
            holder.lblStatus.setTextColor(Color.rgb(111,57,4));
        } else {
            // Holders are recycled, so the inflated colors must be restored here; without this
            // branch a row could keep the color set for a previous case.
            holder.lblStatus.setTextColor(holder.defaultStatusColors);
        }

        // The listener is reattached on every bind so it refers to the case now shown in this
        // recycled holder.
        holder.bind(jsonAssetCase, position, mListener);
    }

    @Override
    public int getItemCount() {
        return mDatasetFiltered.size();
    }

    @Override
    public Filter getFilter() {
        // A new Filter is made on each call; it reads mDataset when filtering runs and writes
        // mDatasetFiltered when results publish. Android runs performFiltering on a worker thread
        // and publishResults on the main thread.
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {
                // Matching is a case-insensitive substring test. For example, "ab12" matches a
                // case whose invoiceNo is "INV-AB123".
                String searchString = charSequence.toString();
                List<JsonAssetCase> resultList;
                // An empty query restores the full list by reference, not as a copy.
                if (searchString.isEmpty()) {
                    resultList = mDataset;
                } else {
                    List<JsonAssetCase> filteredList = new ArrayList<>();
                    // A case is kept when any of nine fields contains the query, and mDataset
                    // order is preserved. Six of the searched fields (code, name, branchName,
                    // debtorName, assetDesc, invoiceNo) are not shown in the row, so a match can
                    // come from text the user cannot see.
                    for (JsonAssetCase jsonAssetCase : mDataset) {

                        // Null fields are matched as empty strings
                        if ((jsonAssetCase.code == null ? "" : jsonAssetCase.code).toLowerCase().contains(searchString.toLowerCase()) ||
                                (jsonAssetCase.name == null ? "" : jsonAssetCase.name).toLowerCase().contains(searchString.toLowerCase()) ||
                                (jsonAssetCase.branchName == null ? "" : jsonAssetCase.branchName).toLowerCase().contains(searchString.toLowerCase()) ||
                                (jsonAssetCase.debtorName == null ? "" : jsonAssetCase.debtorName).toLowerCase().contains(searchString.toLowerCase()) ||
                                (jsonAssetCase.supplierName == null ? "" : jsonAssetCase.supplierName).toLowerCase().contains(searchString.toLowerCase()) ||
                                (jsonAssetCase.assetSerialNo == null ? "" : jsonAssetCase.assetSerialNo).toLowerCase().contains(searchString.toLowerCase()) ||
                                (jsonAssetCase.assetName == null ? "" : jsonAssetCase.assetName).toLowerCase().contains(searchString.toLowerCase()) ||
                                (jsonAssetCase.assetDesc == null ? "" : jsonAssetCase.assetDesc).toLowerCase().contains(searchString.toLowerCase()) ||
                                (jsonAssetCase.invoiceNo == null ? "" : jsonAssetCase.invoiceNo).toLowerCase().contains(searchString.toLowerCase())) {
                            filteredList.add(jsonAssetCase);
                        }
                    }
                    resultList = filteredList;
                }

                FilterResults filterResults = new FilterResults();
                // The list is applied in publishResults.
                filterResults.values = resultList;
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                // Null results produce an empty list rather than keeping the previous one; in both
                // branches the whole list is redrawn through notifyDataSetChanged.
                if ((filterResults != null) && (filterResults.values != null)) {
                    mDatasetFiltered = (List<JsonAssetCase>) filterResults.values;
                    notifyDataSetChanged();
                } else {
                    mDatasetFiltered = new ArrayList<>();
                    notifyDataSetChanged();
                }
            }
        };
    }

    /**
     * Returns the visible (filtered) list, so index i here matches adapter position i.
     */
    public List<JsonAssetCase> getItems() {
        return mDatasetFiltered;
    }

    // Provide a reference to the views for each data item
    // Complex data items may need more than one view per item, and
    // you provide access to all the views for a data item in a view holder
    public class ViewHolder extends RecyclerView.ViewHolder {
        public final RelativeLayout container;
        public final TextView lblCaseNo;
        public final TextView lblCaseDate;
        public final TextView lblType;
        public final TextView lblStatus;
        public final TextView lblSupplierName;
        public final TextView lblAssetCode;
        public final TextView lblAssetName;
        public final TextView lblSerialNo;
        public final TextView lblRemarks;
        /**
         * Status label text colors as inflated, captured in the constructor before any bind
         * changes them; onBindViewHolder restores them for statuses with no color of their own.
         */
        private final ColorStateList defaultStatusColors;
        public ViewHolder(View v) {
            super(v);

            container = v.findViewById(R.id.container);
            lblCaseNo = v.findViewById(R.id.label_lodge_no);
            lblCaseDate = v.findViewById(R.id.label_lodge_date);
            lblType = v.findViewById(R.id.label_type);
            lblStatus = v.findViewById(R.id.lbl_status);
            lblSupplierName = v.findViewById(R.id.label_supplier_name);
            lblAssetCode = v.findViewById(R.id.label_asset_code);
            lblAssetName = v.findViewById(R.id.label_asset_name);
            lblSerialNo = v.findViewById(R.id.label_serial_no);
            lblRemarks = v.findViewById(R.id.label_remarks);
            defaultStatusColors = lblStatus.getTextColors();

        }

        /**
         * Replaces any earlier click listener on the row. The item and position are fixed at bind
         * time.
         */
        public void bind(final JsonAssetCase item, final int position, final OnItemClickListener listener) {
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onItemClick(item, position);
                }
            });
        }
    }
}
