/*
 * Lists stock count documents in a RecyclerView, showing each one's document number, branch,
 * storage and status. The full list from the constructor and the displayed list start as the same
 * reference; the Filter builds a narrowed list from the full one and publishResults swaps it in,
 * after which positions, the count and getItems follow the displayed list. Tapping a row passes
 * the document and its displayed position to the listener supplied at construction.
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
import rms.printdaily.com.recipeapp.object.JsonStockCountObject;

public class StockCountListRecyclerViewAdapter extends RecyclerView.Adapter<StockCountListRecyclerViewAdapter.ViewHolder> implements Filterable {

    /**
     * Source list that every filter pass scans.
     */
    private List<JsonStockCountObject> mDataset;
    /**
     * What the RecyclerView currently shows; replaced as a whole by publishResults.
     */
    private List<JsonStockCountObject> mDatasetFiltered;
    private OnItemClickListener mListener;
    private Context mContext;

    public StockCountListRecyclerViewAdapter(List<JsonStockCountObject> myDataset, Context context, OnItemClickListener listener) {
        mContext = context;
        mListener = listener;
        mDataset = myDataset;
        // Shared reference until a filter result replaces the displayed list.
        mDatasetFiltered = myDataset;
    }

    @Override
    public StockCountListRecyclerViewAdapter.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                           int viewType) {

        // attachToRoot is false because RecyclerView adds the row view itself.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.recycler_view_stockcount_item, parent,
                        false);

        StockCountListRecyclerViewAdapter.ViewHolder viewHolder = new StockCountListRecyclerViewAdapter.ViewHolder(view);

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(StockCountListRecyclerViewAdapter.ViewHolder holder, int position) {
        // Reads from the displayed list, matching getItemCount.
        JsonStockCountObject jsonObject = mDatasetFiltered.get(position);

        String docNo = jsonObject.docNo;
        String branchName = jsonObject.branchName;
        String storageName = jsonObject.storageName;
        String status = jsonObject.status;

        holder.lblDocNo.setText(docNo);
        holder.lblBranchName.setText(branchName);
        holder.lblStorageName.setText(storageName);
        // Status is displayed as received; it plays no part in filtering.
        holder.lblStatus.setText(status);

        // Rebinding the click on every bind keeps a recycled holder pointing at its current
        // document.
        holder.bind(jsonObject, position, mListener);
    }

    @Override
    public int getItemCount() {
        return mDatasetFiltered.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        public final RelativeLayout container;
        public final TextView lblDocNo;
        public final TextView lblBranchName;
        public final TextView lblStorageName;
        public final TextView lblStatus;

        public ViewHolder(View v) {
            super(v);
            container = v.findViewById(R.id.container);
            lblDocNo = v.findViewById(R.id.label_doc_no);
            lblBranchName = v.findViewById(R.id.lbl_branch_name);
            lblStorageName = v.findViewById(R.id.label_storage_name);
            lblStatus = v.findViewById(R.id.lbl_status);
        }

        /**
         * position is fixed when the row is bound, so it is the displayed-list index at that
         * moment.
         */
        public void bind(final JsonStockCountObject item, final int position, final OnItemClickListener listener) {
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onItemClick(item, position);
                }
            });

        }
    }

    @Override
    public Filter getFilter() {

        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {
                String charString = charSequence.toString();
                List<JsonStockCountObject> result;

                // An empty query brings back the full list by reference, undoing any earlier
                // narrowing.
                if (charString.isEmpty()) {

                    result = mDataset;

                } else {

                    List<JsonStockCountObject> filteredList = new ArrayList();

                    for (JsonStockCountObject item : mDataset) {

                        // Matches the lowered query inside document number, branch name or storage
                        // name; the query "main" keeps a document whose branch is "Main Street".
                        // All three fields must be non-null for every document.
                        if (item.docNo.toLowerCase().contains(charString.toLowerCase())
                                || item.branchName.toLowerCase().contains(charString.toLowerCase())
                                || item.storageName.toLowerCase().contains(charString.toLowerCase()))
                        {
                            filteredList.add(item);
                        }
                    }

                    result = filteredList;

                }

                FilterResults filterResults = new FilterResults();
                filterResults.values = result;

                return filterResults;
            }

            @SuppressWarnings("unchecked")
            @Override
            protected void publishResults(CharSequence charSequence, FilterResults filterResults) {

                // A missing result set becomes an empty list so getItemCount and onBindViewHolder
                // still have a list to read.
                if(filterResults == null || filterResults.values == null)
                {
                    mDatasetFiltered = new ArrayList<>();
                    notifyDataSetChanged();
                }
                else
                {
                    mDatasetFiltered = (List<JsonStockCountObject>) filterResults.values;
                    notifyDataSetChanged();
                }

            }
        };
    }

    /**
     * Returns the displayed list, which after filtering contains only matches.
     */
    public List<JsonStockCountObject> getItems() {
        return mDatasetFiltered;
    }

    public interface OnItemClickListener {
        void onItemClick(JsonStockCountObject item, int position);
    }
}
