/*
 * Lists purchase orders awaiting receipt in a RecyclerView. Each card shows order number,
 * supplier, order and delivery dates, remarks, and a text summary of its item lines. The adapter
 * keeps the caller's list as mDataset and binds rows from mDatasetFiltered. The Filter matches
 * order number or supplier name in mDataset and publishes by swapping that list and redrawing. A
 * tap passes the whole order object and its visible position to the listener given to the
 * constructor.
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
import rms.printdaily.com.recipeapp.object.JsonPurchaseOrderItemObject;
import rms.printdaily.com.recipeapp.object.JsonPurchaseOrderObject;

public class ReceivingPoRecyclerViewAdapter extends RecyclerView.Adapter<ReceivingPoRecyclerViewAdapter.ViewHolder> implements Filterable {
    public interface OnItemClickListener {
        void onItemClick(JsonPurchaseOrderObject object, int position);
    }

    /**
     * Full order list searched by every filter pass.
     */
    private List<JsonPurchaseOrderObject> mDataset;
    /**
     * Visible list read by getItemCount, onBindViewHolder and getItems; starts as the same object
     * as mDataset.
     */
    private List<JsonPurchaseOrderObject> mDatasetFiltered;
    private Context mContext;
    private OnItemClickListener mListener;

    /**
     * Stores the caller's list object itself in both fields, so no filtering is applied until a
     * query is published.
     */
    public ReceivingPoRecyclerViewAdapter(List<JsonPurchaseOrderObject> purchaseOrderDataset, Context context, OnItemClickListener clickListener) {
        mContext = context;
        this.mListener = clickListener;
        mDataset = purchaseOrderDataset;
        mDatasetFiltered = purchaseOrderDataset;
    }

    @Override
    public ReceivingPoRecyclerViewAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.recycler_view_receiving_po_view, parent, false);
        ReceivingPoRecyclerViewAdapter.ViewHolder vh = new ReceivingPoRecyclerViewAdapter.ViewHolder(v);
        return vh;
    }

    @Override
    public void onBindViewHolder(ReceivingPoRecyclerViewAdapter.ViewHolder holder, int position) {
        // Position indexes the filtered list, in step with getItemCount.
        JsonPurchaseOrderObject o = mDatasetFiltered.get(position);

        String poNo = o.purchaseOrderNo;
        String supplier = o.supplierName;
        String poDate = o.purchaseOrderDate;
        String delDate = o.deliveryDate;
        String user = o.userFullName;
        String remark = o.remarks;
        String poItems = "";

        // A null or empty remark is shown as "-"; the null check comes first so equals is not
        // called on null.
        remark = remark == null || o.remarks.equals("") ? "-" : o.remarks;

        // Builds one line per item. Item "Flour" with quantity 5 and unit "kg" gives "- Flour (5.0
        // kg)" followed by a newline; an order with no items leaves the summary empty.
        for(JsonPurchaseOrderItemObject poItem : o.purchaseOrderItems)
            poItems += "- " + poItem.itemDescription + " (" + poItem.quantity + " " + poItem.uomName + ")\n";

        holder.lblPoNo.setText(poNo);
        holder.lblSupplier.setText(supplier);
        holder.lblPODate.setText(poDate);
        holder.lblRemarks.setText(remark);
        holder.lblDeliveryDate.setText(delDate);
        holder.lblPoItems.setText(poItems);

        holder.bind(o, position, mListener);
    }

    @Override
    public int getItemCount() {
        return mDatasetFiltered.size();
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {
                String charString = charSequence.toString();
                List<JsonPurchaseOrderObject> result;
                // An empty query brings back the whole list by returning mDataset itself.
                if(charString.isEmpty())
                    result = mDataset;
                else {
                    List<JsonPurchaseOrderObject> filteredList = new ArrayList<>();
                    for(JsonPurchaseOrderObject o : mDataset) {
                        // Case-insensitive substring match on the order number, else on the
                        // supplier, so each order is added at most once; query "po-1" keeps order
                        // "PO-1001".
                        if (o.purchaseOrderNo.toLowerCase().contains(charString.toLowerCase())) {
                            filteredList.add(o);
                        } else if(o.supplierName.toLowerCase().contains(charString.toLowerCase())) {
                            filteredList.add(o);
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
                // A null result is shown as an empty list rather than the previous matches.
                if(filterResults != null && filterResults.values != null) {
                    mDatasetFiltered = (List<JsonPurchaseOrderObject>) filterResults.values;
                    notifyDataSetChanged();
                } else {
                    mDatasetFiltered = new ArrayList<>();
                    notifyDataSetChanged();
                }
            }
        };
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public final RelativeLayout container;
        public final TextView lblPoNo;
        public final TextView lblSupplier;
        public final TextView lblPODate;
        public final TextView lblRemarks;
        public final TextView lblDeliveryDate;
        public final TextView lblPoItems;

        public ViewHolder(View v) {
            super(v);
            container = (RelativeLayout) v.findViewById(R.id.container);

            lblPoNo = (TextView)v.findViewById(R.id.label_po_no);
            lblSupplier = (TextView)v.findViewById(R.id.label_supplier);
            lblPODate = (TextView)v.findViewById(R.id.label_po_date);
            lblRemarks = (TextView)v.findViewById(R.id.lbl_remarks);
            lblDeliveryDate = (TextView)v.findViewById(R.id.lbl_po_deliverydate);
            lblPoItems = (TextView)v.findViewById(R.id.label_po_items);
        }

        /**
         * Attached on every bind so a recycled row reports the order it now shows.
         */
        public void bind(final JsonPurchaseOrderObject item, final int position, final OnItemClickListener listener) {
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onItemClick(item, position);
                }
            });
        }
    }

    /**
     * Returns the visible, filtered list, the one that tap positions index into.
     */
    public List<JsonPurchaseOrderObject> getItems() {
        return mDatasetFiltered;
    }
}
