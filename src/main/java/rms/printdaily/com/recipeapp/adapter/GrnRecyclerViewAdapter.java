/*
 * Shows GRN header records (PO number, GRN number, received date, supplier name and supplier DO
 * number) and filters them by a search string. mDataset holds the full list; mDatasetFiltered is
 * what rows, item count and getItems read. getFilter builds a Filter that matches rows on a worker
 * thread, and publishResults swaps mDatasetFiltered and redraws everything. Click positions
 * therefore index the filtered list, not the full one.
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
import rms.printdaily.com.recipeapp.object.JsonGrnObject;

public class GrnRecyclerViewAdapter extends RecyclerView.Adapter<GrnRecyclerViewAdapter.ViewHolder> implements Filterable {

    private Context mContext;
    private OnItemClickListener mListener;
    /**
     * Full list used as the source for every filter pass.
     */
    private List<JsonGrnObject> mDataset;
    /**
     * Shown subset; it starts as the same list object as mDataset and is replaced on each publish.
     */
    private List<JsonGrnObject> mDatasetFiltered;

    public class ViewHolder extends RecyclerView.ViewHolder {
        public final RelativeLayout container;
        public final TextView lblPoNo;
        public final TextView lblGrnNo;
        public final TextView lblRecvDate;
        public final TextView lblSuppName;
        public final TextView lblSuppDoNo;
        public ViewHolder(View view) {
            super(view);
            container = view.findViewById(R.id.container);
            lblPoNo = view.findViewById(R.id.lbl_po_no);
            lblGrnNo = view.findViewById(R.id.lbl_grn_no);
            lblRecvDate = view.findViewById(R.id.lbl_grn_date);
            lblSuppName = view.findViewById(R.id.lbl_supplier_name);
            lblSuppDoNo = view.findViewById(R.id.lbl_supplier_dono);
        }
        public void bind(final JsonGrnObject item, final int position, final OnItemClickListener listener) {
            itemView.setOnClickListener(v -> listener.onItemClick(item, position));
        }
    }

    public interface OnItemClickListener {
        void onItemClick(JsonGrnObject item, int position);
    }

    public GrnRecyclerViewAdapter(List<JsonGrnObject> myDataset, Context context, OnItemClickListener listener) {
        this.mContext = context;
        this.mListener = listener;
        this.mDataset = myDataset;
        this.mDatasetFiltered = myDataset;
    }

    @Override
    public GrnRecyclerViewAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.rv_grn, parent, false);
        ViewHolder viewHolder = new ViewHolder(view);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Reads from the filtered list, so positions here differ from those in mDataset once a
        // filter is applied.
        JsonGrnObject item = mDatasetFiltered.get(position);
        String grnNo = item.receivingNo;
        String poNo = item.purchaseOrderNo;
        String supplierName = item.supplierName;
        String supplierDoNo = item.supplierDoNo;
        String receivedDate = item.createdDateText;

        holder.lblPoNo.setText(poNo);
        holder.lblGrnNo.setText(grnNo);
        holder.lblRecvDate.setText(receivedDate);
        holder.lblSuppName.setText(supplierName);
        holder.lblSuppDoNo.setText(supplierDoNo);
        // The position given to the listener is the row's index in the filtered list at this bind.
        holder.bind(item, position, mListener);
    }

    @Override
    public int getItemCount() {
        return mDatasetFiltered.size();
    }

    @Override
    public Filter getFilter() {
        // A new Filter is returned on each call.
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {
                // The Filter framework runs performFiltering on a worker thread and publishResults
                // on the UI thread.
                String searchString = charSequence.toString();

                List<JsonGrnObject> result;
                if (searchString.isEmpty()) {
                    // An empty search shows the full list object itself rather than a copy.
                    result = mDataset;
                } else {
                    List<JsonGrnObject> filteredList = new ArrayList<>();
                    for (JsonGrnObject row : mDataset) {
                        // Case-insensitive substring match on PO number, then GRN number, then
                        // supplier name; else-if adds a row once even when several fields match,
                        // e.g. "po1" matches PO "PO100".
                        if (row.purchaseOrderNo.toLowerCase().contains(searchString.toLowerCase())) {
                            filteredList.add(row);
                        } else if (row.receivingNo.toLowerCase().contains(searchString.toLowerCase())) {
                            filteredList.add(row);
                        } else if (row.supplierName.toLowerCase().contains(searchString.toLowerCase())) {
                            filteredList.add(row);
                        }
                    }

                    result = filteredList;
                }

                // Only values is set; count is not filled in.
                FilterResults filterResults = new FilterResults();
                filterResults.values = result;
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                // Missing results clear the list instead of leaving the previous filter shown.
                if (filterResults == null || filterResults.values == null) {
                    mDatasetFiltered = new ArrayList<>();
                    notifyDataSetChanged();
                } else {
                    // Unchecked cast; values always holds a List<JsonGrnObject> from
                    // performFiltering.
                    mDatasetFiltered = (List<JsonGrnObject>) filterResults.values;
                    notifyDataSetChanged();
                }
            }
        };
    }

    /**
     * Returns the filtered list, matching what is on screen.
     */
    public List<JsonGrnObject> getItems() {
        return mDatasetFiltered;
    }

}
