/*
 * Shows stock requests as RecyclerView cards and offers a search filter over request number and
 * branch name. Two list fields start as the same list. mDataset is the source that filtering
 * reads. mDatasetFiltered is what getItemCount, onBindViewHolder and getItems use, and each
 * published filter result replaces it. Each bind fills the labels from one JsonStockRequest, shows
 * or hides the optional rows, builds a numbered item list, and links the card click to
 * OnItemClickListener with the item and its bound position.
 */
package rms.printdaily.com.recipeapp.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import rms.printdaily.com.recipeapp.R;
import rms.printdaily.com.recipeapp.helper.HelperNumber;
import rms.printdaily.com.recipeapp.helper.HelperString;
import rms.printdaily.com.recipeapp.object.JsonStockRequest;
import rms.printdaily.com.recipeapp.object.JsonStockRequestDetails;

public class StockRequestListRecyclerViewAdapter extends RecyclerView.Adapter<StockRequestListRecyclerViewAdapter.ViewHolder> implements Filterable {
    private List<JsonStockRequest> mDataset;
    /**  ***** for search *********/
    private List<JsonStockRequest> mDatasetFiltered;
    private Context mContext;
    private OnItemClickListener mListener;

    /**
     * Both fields keep the caller's list itself, not copies. Until a non-empty query is published,
     * the shown list and the source list are one object, and later getItemCount and bind calls see
     * changes the caller makes to it.
     */
    public StockRequestListRecyclerViewAdapter(List<JsonStockRequest> myDataset, Context context, OnItemClickListener listener) {
        this.mContext = context;
        this.mListener = listener;
        mDataset = myDataset;
        mDatasetFiltered = myDataset;
    }

    /**
     * Looks up each child view once, when the holder is created, so that binding only sets values
     * on views it already holds.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public final TextView lblSoNo;
        public final TextView lblSoDate;
        public final TextView lblBranchName;
        public final TextView lblDebtorName;
        public final TextView lblStatus;
        public final TextView lblSoItems;
        public final TextView lblDeliveryDate;
        public final RelativeLayout container;
        public final TextView lbl_remarks;
        public final LinearLayout container_remarks;
        public final LinearLayout container_document;
        public final TextView lbldocumentnumber;
        public final LinearLayout delivery_date_container;
        public ViewHolder(View v) {
            super(v);
            container = (RelativeLayout) v.findViewById(R.id.container);
            lblSoNo = (TextView) v.findViewById(R.id.lbl_so_no);
            lblSoDate = (TextView) v.findViewById(R.id.lbl_so_date);
            lblDebtorName = (TextView) v.findViewById(R.id.lbl_debtor_name);
            lblBranchName = (TextView) v.findViewById(R.id.lbl_branch_name);
            lblStatus = (TextView) v.findViewById(R.id.lbl_status);
            lblSoItems = (TextView) v.findViewById(R.id.lbl_so_items);
            lbl_remarks = (TextView) v.findViewById(R.id.lbl_remarks);
            container_remarks = (LinearLayout) v.findViewById(R.id.container_remarks);
            container_document = (LinearLayout) v.findViewById(R.id.container_document);
            lbldocumentnumber = (TextView) v.findViewById(R.id.lbl_document_number);

            delivery_date_container = (LinearLayout) v.findViewById(R.id.delivery_date_container);
            lblDeliveryDate = (TextView) v.findViewById(R.id.lbl_so_deliverydate);
        }

        /**
         * Sets a new click listener on every bind, which replaces the listener of the holder's
         * previous item. The position passed on is the one at bind time, and it stays until the
         * holder is bound again.
         */
        public void bind(final JsonStockRequest item, final int position, final OnItemClickListener listener) {
            itemView.setOnClickListener(v -> listener.onItemClick(item, position));
        }
    }

    /**
     * Create new views (invoked by the layout manager)
     */
    @Override
    public StockRequestListRecyclerViewAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // attachToRoot is false because RecyclerView adds the view itself. The parent is still
        // passed so that the layout params of the XML root are applied.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.recycler_view_stockorder_view, parent, false);
        ViewHolder vh = new ViewHolder(view);
        return vh;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        JsonStockRequest data = mDatasetFiltered.get(position);
        holder.lblSoNo.setText(data.stockRequestNo);
        holder.lblStatus.setText(data.status);
        // SUBMITTED and CONFIRMED use the blue colours; NEW and any other status use the plain
        // colours and hide the document row. A null status throws
        // here, because a Java switch on a null String does.
        switch (data.status) {
            default:
            case "NEW":
                // The explicit GONE matters because holders are recycled. A holder that last
                // showed a SUBMITTED request with a document number would otherwise keep that row
                // visible for a NEW one.
                holder.container_document.setVisibility(View.GONE);
                holder.lblStatus.setTextColor(ContextCompat.getColor(mContext, R.color.black));
                holder.lblStatus.setBackground(ContextCompat.getDrawable(mContext, R.drawable.border_dashline));
                break;
            case "SUBMITTED":
            case "CONFIRMED":
                holder.lblStatus.setTextColor(ContextCompat.getColor(mContext, R.color.info));
                holder.lblStatus.setBackground(ContextCompat.getDrawable(mContext, R.drawable.border_dashline_blue));

                // Only SUBMITTED and CONFIRMED requests can show the document row, and only when
                // documentNo has text.
                if (!HelperString.IsNullOrEmpty(data.documentNo)) {
                    holder.container_document.setVisibility(View.VISIBLE);
                    holder.lbldocumentnumber.setText(data.documentNo);
                } else {
                    holder.container_document.setVisibility(View.GONE);
                }
                break;
        }
        holder.lblBranchName.setText(data.branchName.toUpperCase());
        holder.lblSoDate.setText(data.createdDateText.toUpperCase());

        // Null or empty remarks hide the remarks row. Both branches set visibility so that a
        // recycled holder does not keep the state of its previous item.
        if (data.remarks != null && data.remarks.length() > 0) {
            holder.container_remarks.setVisibility(View.VISIBLE);
            holder.lbl_remarks.setText(data.remarks);
        } else {
            holder.container_remarks.setVisibility(View.GONE);
        }


        // Example: details Flour (kg) and Salt (pcs) give "1)  Flour  [ q1 kg ]\n2)  Salt  [ q2
        // pcs ]\n", where each quantity is passed through HelperNumber.Formatter with "#,##0.###".
        // An empty detail list gives an empty label.
        String product = "";
        int counter = 1;
        for (JsonStockRequestDetails productline : data.stockRequestDetails) {
            product += counter + ")" + "  " + productline.itemName + "  [ " + HelperNumber.Formatter(productline.quantity, "#,##0.###") + " " + productline.uomName + " ]\n";
            counter++;
        }
        holder.lblSoItems.setText(product);
        // Only null hides the delivery row. An empty, non-null text shows the row with a blank
        // date.
        if (data.deliveryDateText != null) {
            holder.delivery_date_container.setVisibility(View.VISIBLE);
            holder.lblDeliveryDate.setText(data.deliveryDateText.toUpperCase());
        } else {
            holder.delivery_date_container.setVisibility(View.GONE);
        }
        // The debtor label is filled from branchName in upper case, and a null branchName hides
        // it.
        if (data.branchName == null) {
            holder.lblDebtorName.setVisibility(View.GONE);
        } else {
            holder.lblDebtorName.setText(data.branchName.toUpperCase());
        }
        holder.bind(data, position, mListener);
    }

    @Override
    public int getItemCount() {
        // The count comes from the shown list, so after filtering it matches the published result.
        return mDatasetFiltered.size();
    }

    /***
     * implemented for search
     */
    @Override
    public Filter getFilter() {
        // android.widget.Filter runs performFiltering on a worker thread and publishResults on the
        // UI thread, so the list swap and the notify happen on the UI thread.
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {
                String charString = charSequence.toString();
                List<JsonStockRequest> result;
                // An empty query returns the source list itself, which makes the shown list and
                // the source list one object again.
                if (charString.isEmpty()) {
                    result = mDataset;
                } else {
                    List<JsonStockRequest> filteredList = new ArrayList<>();
                    for (JsonStockRequest stockRequest : mDataset) {
                        // Matching is a case-insensitive substring test. It tries the request
                        // number first and tries the branch name only if that fails, so each
                        // request is added at most once. Example: the query "ab" keeps "SR-AB01"
                        // through its number and a request for branch "Abbey" through its name.
                        if (stockRequest.stockRequestNo.toLowerCase().contains(charString.toLowerCase())) {
                            filteredList.add(stockRequest);
                        } else if (stockRequest.branchName.toLowerCase().contains(charString.toLowerCase())) {
                            filteredList.add(stockRequest);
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
                // A missing result shows an empty list instead of keeping the old one.
                if (filterResults != null && filterResults.values != null) {
                    mDatasetFiltered = (List<JsonStockRequest>) filterResults.values;
                    notifyDataSetChanged();
                } else {
                    mDatasetFiltered = new ArrayList<>();
                    notifyDataSetChanged();
                }
            }

        };
    }

    /**
     * Returns the shown list, so positions from the click callback index into this list, not into
     * the unfiltered source.
     */
    public List<JsonStockRequest> getItems() {
        return mDatasetFiltered;
    }

    public interface OnItemClickListener {
        void onItemClick(JsonStockRequest item, int position);
    }

}
