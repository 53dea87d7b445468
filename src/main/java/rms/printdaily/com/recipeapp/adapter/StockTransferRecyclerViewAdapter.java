/*
 * Shows stock transfer records in a RecyclerView and lets a search text narrow them. Each row
 * shows the document number, status, branches, created date, remarks and a numbered summary of the
 * transfer's detail lines. The adapter holds two list references: the full list and the list
 * currently shown. Both start as the same object. Binding, item count and getItems all read the
 * shown list, while the filter searches the full list and publishResults swaps the shown list and
 * redraws every row. A row click goes to the listener given to the constructor, with the row's
 * item and adapter position.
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

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import rms.printdaily.com.recipeapp.R;
import rms.printdaily.com.recipeapp.helper.HelperNumber;
import rms.printdaily.com.recipeapp.helper.HelperString;
import rms.printdaily.com.recipeapp.object.JsonStockTransferDetailObject;
import rms.printdaily.com.recipeapp.object.JsonStockTransferObject;

public class StockTransferRecyclerViewAdapter extends RecyclerView.Adapter<StockTransferRecyclerViewAdapter.ViewHolder> implements Filterable {
    /**
     * Full, unfiltered list. Only performFiltering reads it, so each search runs over every record
     * rather than over the previous result.
     */
    private List<JsonStockTransferObject> mDataset;
    /**
     * List the RecyclerView actually displays. Every position passed to onBindViewHolder indexes
     * into this list, and publishResults replaces it.
     */
    private List<JsonStockTransferObject> mDatasetFiltered;
    private Context mContext;
    private OnItemClickListener mListener;


    /**
     * The caller's list is stored without copying, so both fields refer to that same object until
     * a filter result is published.
     */
    public StockTransferRecyclerViewAdapter(List<JsonStockTransferObject> contacts, Context context, OnItemClickListener listener) {
        mContext = context;
        mListener = listener;
        mDataset = contacts;
        mDatasetFiltered = contacts;
    }

    // Provide a reference to the views for each data item
    // Complex data items may need more than one view per item, and
    // you provide access to all the views for a data item in a view holder
    public class ViewHolder extends RecyclerView.ViewHolder {
        public final RelativeLayout container;
        public final TextView lblDocNo;
        public final TextView lblStatus;
        public final TextView lblSourceBranch;
        public final TextView lblDestBranch;
        public final TextView lblRemarks;
        public final TextView lblTransferItems;
        public final TextView lblCreatedDate;

        public ViewHolder(View v) {
            super(v);

            container = v.findViewById(R.id.container);
            lblDocNo = v.findViewById(R.id.lbl_doc_no);
            lblStatus = v.findViewById(R.id.lbl_status);
            lblCreatedDate = v.findViewById(R.id.lbl_created_date);
            lblSourceBranch = v.findViewById(R.id.lbl_source_branch);
            lblDestBranch = v.findViewById(R.id.lbl_dest_branch);
            lblRemarks = v.findViewById(R.id.lbl_remarks);
            lblTransferItems = v.findViewById(R.id.lbl_st_items);
        }

        /**
         * A new click listener is set on every bind and replaces the one left by the item this
         * recycled view showed before. A click therefore reports the item and position from the
         * latest bind.
         */
        public void bind(final JsonStockTransferObject item, final int position, final OnItemClickListener listener) {
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onItemClick(item, position);
                }
            });
        }
    }


    public interface OnItemClickListener {
        void onItemClick(JsonStockTransferObject item, int position);
    }


    // Create new views (invoked by the layout manager)
    @Override
    public StockTransferRecyclerViewAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.rv_st_view, parent, false);
        StockTransferRecyclerViewAdapter.ViewHolder vh = new StockTransferRecyclerViewAdapter.ViewHolder(view);

        return vh;

    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(StockTransferRecyclerViewAdapter.ViewHolder holder, int position) {
        // - get element from your dataset at this position
        // - replace the contents of the view with that element
        final JsonStockTransferObject item = mDatasetFiltered.get(position);
        // Filled by concatenating one line per detail record, and left empty when the transfer has
        // no details.
        String stockTransferItemsDesc = "";

        int itemNo = 1;
        for (JsonStockTransferDetailObject itemDetail : item.stockTransferDetails) {
            // Get the content of the stock transfer details here
            String itemQuantity = "[ " + HelperNumber.Formatter(itemDetail.quantity, "#,##0.##") + " " + itemDetail.uomName + " ]";
            String stockTransferItemDesc = itemNo + ")" + "  " +
                    itemDetail.itemName + "  " + itemQuantity;

            // Every line, including the last, ends with a newline, so the label text ends with a
            // line break.
            stockTransferItemsDesc += stockTransferItemDesc + "\n";
            itemNo++;
        }

        holder.lblDocNo.setText(item.docNo);
        // Status and both branch names are shown upper-cased. The filter lower-cases both sides
        // before comparing, so display case does not affect searching.
        holder.lblStatus.setText(item.status.toUpperCase());
        holder.lblSourceBranch.setText(item.sourceBranchName.toUpperCase());
        holder.lblDestBranch.setText(item.destBranchName.toUpperCase());

        holder.lblCreatedDate.setText(item.createdDateText.toUpperCase());
        // The created-date text gets the same info colour on every row, resolved through
        // ContextCompat from the constructor's context.
        holder.lblCreatedDate.setTextColor(ContextCompat.getColor(mContext, R.color.info));

        holder.lblRemarks.setText(item.remarks);
        holder.lblTransferItems.setText(stockTransferItemsDesc);
        holder.bind(item, position, mListener);


    }


    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        // Counts the shown list, so after filtering the RecyclerView only sees the matching
        // records.
        return mDatasetFiltered.size();
    }

    @Override
    public Filter getFilter() {
        // A new Filter is built on each call. Android's Filter runs performFiltering off the UI
        // thread and publishResults on it, which is why only publishResults assigns
        // mDatasetFiltered and calls notifyDataSetChanged.
        return new Filter(){
            @Override
            protected Filter.FilterResults performFiltering(CharSequence charSequence) {
                String charString = charSequence.toString();
                List<JsonStockTransferObject> result;
                // An empty query hands back the full list object itself, which restores the
                // unfiltered view.
                if(charString.isEmpty()){
                    result = mDataset;
                }else{

                    List<JsonStockTransferObject> filteredList = new ArrayList<>();
                    // Each record gets a case-insensitive substring test against docNo, then
                    // source branch, then destination branch, then remarks. The else-if chain adds
                    // a record at most once even when several fields match. For the query "wh", a
                    // record whose source branch is "Main Warehouse" passes the second test.
                    for(JsonStockTransferObject stObj: mDataset){
                        if(stObj.docNo.toLowerCase().contains(charString.toLowerCase())){
                            filteredList.add(stObj);
                        } // Source
                        else if(stObj.sourceBranchName.toLowerCase().contains(charString.toLowerCase())){
                            filteredList.add(stObj);
                        } // destination
                        else if(stObj.destBranchName.toLowerCase().contains(charString.toLowerCase())){
                            filteredList.add(stObj);
                        } // remarks
                        else if(!HelperString.IsNullOrEmpty(stObj.remarks) && stObj.remarks.toLowerCase().contains(charString.toLowerCase())){
                            filteredList.add(stObj);
                        }

                    }

                    result = filteredList;

                }

                Filter.FilterResults filterResults = new Filter.FilterResults();
                filterResults.values = result;
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence charSequence, Filter.FilterResults filterResults) {

                // A missing result sets the shown list to a new empty list instead of keeping the
                // old rows. Either branch redraws the whole list.
                if(filterResults != null && filterResults.values != null){
                    mDatasetFiltered =  (List<JsonStockTransferObject>) filterResults.values;
                    notifyDataSetChanged();
                }else{
                    mDatasetFiltered = new ArrayList<>();
                    notifyDataSetChanged();
                }

            }
        };
    }

    /**
     * Returns the shown, possibly filtered list, which is the same list that click positions index
     * into.
     */
    public List<JsonStockTransferObject> getItems() {
        return mDatasetFiltered;
    }
}
