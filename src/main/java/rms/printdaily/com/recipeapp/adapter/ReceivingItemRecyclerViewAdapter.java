/*
 * Shows the purchase-order lines being received in a RecyclerView. Each card gives code,
 * description, ordered and fulfilled quantity with unit, optional temperature, expiry, batch and
 * remarks rows, and photo and rejection markers. The adapter keeps two lists: mDataset is the full
 * list from the caller, and mDatasetFiltered is the one rows are counted and bound from. The
 * Filter from getFilter matches the query against item code or description in mDataset, then swaps
 * in the matches and redraws. Taps reach the constructor's listener through ViewHolder.bind, with
 * the item and its index in the visible list.
 */
package rms.printdaily.com.recipeapp.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import rms.printdaily.com.recipeapp.R;
import rms.printdaily.com.recipeapp.helper.HelperString;
import rms.printdaily.com.recipeapp.object.JsonPurchaseOrderItemObject;

public class ReceivingItemRecyclerViewAdapter extends RecyclerView.Adapter<ReceivingItemRecyclerViewAdapter.ViewHolder> implements Filterable {
    /**
     * Called with the tapped item and the position it had in the visible list when its row was
     * last bound.
     */
    public interface OnItemClickListener {
        void onItemClick(JsonPurchaseOrderItemObject object, int position);
    }

    /**
     * Full list that every filter pass searches, so each query is matched against all items and
     * not against the previous result.
     */
    private List<JsonPurchaseOrderItemObject> mDataset;
    /**
     * Visible list read by getItemCount, onBindViewHolder and getItems; it starts as the same
     * object as mDataset and is replaced only when a filter result is published.
     */
    private List<JsonPurchaseOrderItemObject> mDatasetFiltered;
    private Context mContext;
    private OnItemClickListener mListener;

    /**
     * Both fields hold the caller's list object itself, so the adapter reads whatever that list
     * contains when it next binds.
     */
    public ReceivingItemRecyclerViewAdapter(List<JsonPurchaseOrderItemObject> purchaseOrderItemsDataset, Context context, OnItemClickListener clickListener) {
        mDataset = purchaseOrderItemsDataset;
        mDatasetFiltered = purchaseOrderItemsDataset;
        mContext = context;

        this.mListener = clickListener;
    }

    @NonNull
    @Override
    public ReceivingItemRecyclerViewAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row to the parent itself.
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.recycler_view_receiving_po_item_view, parent, false);
        ReceivingItemRecyclerViewAdapter.ViewHolder vh = new ReceivingItemRecyclerViewAdapter.ViewHolder(v);
        return vh;
    }

    @Override
    public void onBindViewHolder(@NonNull ReceivingItemRecyclerViewAdapter.ViewHolder holder, int position) {
        // Position indexes the filtered list, which keeps it in step with getItemCount.
        JsonPurchaseOrderItemObject o = mDatasetFiltered.get(position);

        String itemCode = o.itemCode;
        String itemDescription = o.itemDescription;
        String uomName = o.uomName;
        String photoAttachment = o.photoAttachment;
        double qty = o.quantity;
        double qtyFulfilled = o.quantityFulfilled;

        // Empty or null optional fields display as "-"; a missing temperature would read "- °C",
        // but its row is hidden below.
        String temp = HelperString.IsNullOrEmpty(o.temperature) ? "-" : o.temperature;
        String expDate = HelperString.IsNullOrEmpty(o.expiryDate) ? "-" : o.expiryDate;
        String batchNo = HelperString.IsNullOrEmpty(o.batchNo) ? "-" : o.batchNo;
        String remarks = HelperString.IsNullOrEmpty(o.remarks) ? "-" : o.remarks;

        holder.lblItemCode.setText(itemCode);
        holder.lblItemDescription.setText(itemDescription);
        // Quantity is a double, so a value of 2 prints as "2.0", giving text such as "2.0 kg".
        holder.lblQuantity.setText(qty + " " + uomName);
        holder.lblQuantityFulfilled.setText(qtyFulfilled + " " + uomName);
        holder.lblTemparature.setText(temp + " °C");
        holder.lblExpiryDate.setText(expDate);
        holder.lblBatchNo.setText(batchNo);
        holder.lblRemarks.setText(remarks);

        // Recycled views may carry a hidden row, so visibility is set both ways
        if(HelperString.IsNullOrEmpty(o.temperature))
            holder.rowTemperature.setVisibility(View.GONE);
        else
            holder.rowTemperature.setVisibility(View.VISIBLE);

        if(HelperString.IsNullOrEmpty(o.batchNo))
            holder.rowBatchNo.setVisibility(View.GONE);
        else
            holder.rowBatchNo.setVisibility(View.VISIBLE);

        if(HelperString.IsNullOrEmpty(o.expiryDate))
            holder.rowExpDate.setVisibility(View.GONE);
        else
            holder.rowExpDate.setVisibility(View.VISIBLE);

        if(HelperString.IsNullOrEmpty(o.remarks))
            holder.rowRemarks.setVisibility(View.GONE);
        else
            holder.rowRemarks.setVisibility(View.VISIBLE);

        // The photo marker appears whenever photoAttachment is a non-empty string.
        if(!photoAttachment.equals(""))
            holder.lblPhotoStatus.setVisibility(View.VISIBLE);
        else
            holder.lblPhotoStatus.setVisibility(View.GONE);

        // The rejected marker follows the item's isRejected flag, again set both ways for recycled
        // views.
        if(o.isRejected)
            holder.lblRejectStatus.setVisibility(View.VISIBLE);
        else
            holder.lblRejectStatus.setVisibility(View.GONE);

        // The listener is attached again on every bind, so a recycled row reports its new item and
        // position, not the ones it showed before.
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
                // Android runs performFiltering on a worker thread and passes its result to
                // publishResults.
                String charString = charSequence.toString();
                List<JsonPurchaseOrderItemObject> result;
                // An empty query hands back mDataset itself, restoring the full list without
                // copying.
                if(charString.isEmpty())
                    result = mDataset;
                else {
                    List<JsonPurchaseOrderItemObject> filteredList = new ArrayList<>();
                    for(JsonPurchaseOrderItemObject o : mDataset) {
                        // Matching is a case-insensitive substring test, code first and then
                        // description. The else-if adds an item only once even if both fields
                        // match; query "ab" keeps code "AB-12" and description "Crab meat" alike.
                        if (o.itemCode.toLowerCase().contains(charString.toLowerCase())) {
                            filteredList.add(o);
                        } else if(o.itemDescription.toLowerCase().contains(charString.toLowerCase())) {
                            filteredList.add(o);
                        }
                    }
                    result = filteredList;
                }
                // The field is assigned only by publishResults, on the main thread.
                FilterResults filterResults = new FilterResults();
                filterResults.values = result;
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                // If there is no result list, the adapter shows an empty list rather than keeping
                // the previous matches.
                if(filterResults != null && filterResults.values != null) {
                    mDatasetFiltered = (List<JsonPurchaseOrderItemObject>) filterResults.values;
                    notifyDataSetChanged();
                } else {
                    mDatasetFiltered = new ArrayList<>();
                    notifyDataSetChanged();
                }
            }
        };
    }

    /**
     * Looks up each row's views once, when the row is inflated, so binding only sets text and
     * visibility.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public final RelativeLayout container;
        public final TextView lblItemCode;
        public final TextView lblItemDescription;
        public final TextView lblQuantity;
        public final TextView lblQuantityFulfilled;
        public final TextView lblTemparature;
        public final TextView lblExpiryDate;
        public final TextView lblBatchNo;
        public final TextView lblRemarks;
        public final TextView lblPhotoStatus;
        public final TextView lblRejectStatus;

        public final TableRow rowTemperature;
        public final TableRow rowBatchNo;
        public final TableRow rowExpDate;
        public final TableRow rowRemarks;

        public ViewHolder(View v) {
            super(v);
            container = (RelativeLayout) v.findViewById(R.id.container);

            lblItemCode = (TextView)v.findViewById(R.id.lbl_item_code);
            lblItemDescription = (TextView)v.findViewById(R.id.lbl_item_description);
            lblQuantity = (TextView)v.findViewById(R.id.lbl_quantity_uom);
            lblQuantityFulfilled = (TextView)v.findViewById(R.id.lbl_quantity_fulfilled_uom);
            lblTemparature = (TextView)v.findViewById(R.id.lbl_temperature);
            lblExpiryDate = (TextView)v.findViewById(R.id.lbl_expiry_date);
            lblBatchNo = (TextView)v.findViewById(R.id.lbl_batch_no);
            lblRemarks = (TextView)v.findViewById(R.id.lbl_remarks);
            lblPhotoStatus = (TextView)v.findViewById(R.id.lbl_photo_status);
            lblRejectStatus = (TextView)v.findViewById(R.id.lbl_reject_status);

            rowTemperature = (TableRow)v.findViewById(R.id.row_temperature);
            rowBatchNo = (TableRow)v.findViewById(R.id.row_batch_no);
            rowExpDate = (TableRow)v.findViewById(R.id.row_expiry_date);
            rowRemarks = (TableRow)v.findViewById(R.id.row_remarks);
        }

        /**
         * Captures the item and position in the click handler at bind time.
         */
        public void bind(final JsonPurchaseOrderItemObject item, final int position, final OnItemClickListener listener) {
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onItemClick(item, position);
                }
            });
        }
    }

    /**
     * Returns the visible list, the one that click positions index into; after an empty query it
     * is the caller's original list.
     */
    public List<JsonPurchaseOrderItemObject> getItems() {
        return mDatasetFiltered;
    }
}
