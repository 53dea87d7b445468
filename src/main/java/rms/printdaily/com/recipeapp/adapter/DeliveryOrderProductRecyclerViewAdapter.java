/*
 * Shows delivery-order product lines in a RecyclerView and narrows them by text search. Two list
 * references are kept: mDataset is the full list, and mDatasetFiltered is what binding, counting
 * and getItems read. Both start as the caller's list, and only the filter's publishResults
 * replaces mDatasetFiltered. Each row shows code, name, item type, three quantities, unit and
 * optional remarks. A tap hands the object and its row position to the listener given at
 * construction.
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
import rms.printdaily.com.recipeapp.object.JsonDeliveryOrderProductObject;

public class DeliveryOrderProductRecyclerViewAdapter extends RecyclerView.Adapter<DeliveryOrderProductRecyclerViewAdapter.ViewHolder> implements Filterable {

    private Context mContext;
    /**
     * Full list that every search scans; an empty query restores it as is.
     */
    private List<JsonDeliveryOrderProductObject> mDataset;
    /**
     * List currently on screen; row positions, counts and getItems all index into this one.
     */
    private List<JsonDeliveryOrderProductObject> mDatasetFiltered;
    private OnItemClickListener mListener;

    /**
     * Both fields point at the caller's list, so until a filter publishes, changes to that list
     * show up here directly.
     */
    public DeliveryOrderProductRecyclerViewAdapter(List<JsonDeliveryOrderProductObject> myDataset, Context context, OnItemClickListener listener) {
        this.mContext = context;
        this.mListener = listener;
        this.mDataset = myDataset;
        this.mDatasetFiltered = myDataset;
    }

    @Override
    public DeliveryOrderProductRecyclerViewAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.rv_delivery_order_product_item, parent, false);
        return new DeliveryOrderProductRecyclerViewAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final DeliveryOrderProductRecyclerViewAdapter.ViewHolder holder, final int position) {
        // Position indexes the filtered list, so after a search it is the row's place in the
        // results, not in mDataset.
        final JsonDeliveryOrderProductObject obj = mDatasetFiltered.get(position);

        holder.lblProdCode.setText(obj.productCode);
        holder.lblProdName.setText(obj.productName);
        holder.lblItemType.setText(obj.itemType);
        // In DecimalFormat notation this pattern groups thousands and keeps at most two decimals:
        // 1234.5 shows as 1,234.5 and 2.0 as 2.
        holder.lblQty.setText(HelperNumber.Formatter(obj.quantity, "#,##0.##"));
        holder.lblQtyStockOut.setText(HelperNumber.Formatter(obj.quantityStockedOut, "#,##0.##"));
        holder.lblQtyShipped.setText(HelperNumber.Formatter(obj.quantityTransported, "#,##0.##"));
        holder.lblUom.setText(obj.uomName);

        // Both branches set visibility because holders are recycled; a row without remarks must
        // hide a label a previous row may have shown. GONE also removes the label's space.
        if (HelperString.IsNullOrEmpty(obj.remarks)) {
            holder.lblRemarks.setVisibility(View.GONE);
        } else {
            holder.lblRemarks.setText(obj.remarks);
            holder.lblRemarks.setVisibility(View.VISIBLE);
        }

        holder.bind(obj, position, mListener);
    }

    @Override
    public int getItemCount() {
        return mDatasetFiltered.size();
    }

    @Override
    public Filter getFilter() {
        // Each call builds a new Filter; performFiltering runs off the UI thread and then hands
        // its result to publishResults.
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                // An empty query returns mDataset itself. Otherwise the match is a
                // case-insensitive substring on code, then on name, and the else-if adds an object
                // only once even when both match. For example, "ab" keeps code "AB-01" and name
                // "Kabocha".
                String charString = constraint.toString();
                List<JsonDeliveryOrderProductObject> result;
                if (charString.isEmpty()) {
                    result = mDataset;
                } else {
                    List<JsonDeliveryOrderProductObject> filteredList = new ArrayList<>();

                    for (JsonDeliveryOrderProductObject object : mDataset) {
                        // productCode and productName are lowercased without a null check, so
                        // every object searched needs both set.
                        if (object.productCode.toLowerCase().contains(charString.toLowerCase())) {
                            filteredList.add(object);
                        } else if (object.productName.toLowerCase().contains(charString.toLowerCase())) {
                            filteredList.add(object);
                        }
                    }

                    result = filteredList;
                }

                // The result is stored in mDatasetFiltered only by publishResults, on the UI
                // thread.
                FilterResults filterResults = new FilterResults();
                filterResults.values = result;
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // A missing result becomes an empty list, so nothing is shown instead of the old
                // results. notifyDataSetChanged rebinds every row because the whole list reference
                // changed.
                if (results != null && results.values != null) {
                    mDatasetFiltered = (List<JsonDeliveryOrderProductObject>) results.values;
                } else {
                    mDatasetFiltered = new ArrayList<>();
                }

                notifyDataSetChanged();
            }
        };
    }

    /**
     * Returns the list being displayed, the same object the adapter binds from, so a caller sees
     * the filtered rows, not all of them.
     */
    public List<JsonDeliveryOrderProductObject> getItems() {
        return mDatasetFiltered;
    }

    // <editor-fold defaultstate="collapsed" desc=" RecyclerView ViewHolder ">
    public class ViewHolder extends RecyclerView.ViewHolder {
        public final RelativeLayout container;
        public final TextView lblProdCode;
        public final TextView lblProdName;
        public final TextView lblItemType;
        public final TextView lblQty;
        public final TextView lblQtyStockOut;
        public final TextView lblQtyShipped;
        public final TextView lblUom;
        public final TextView lblRemarks;

        /**
         * Each view is looked up once when a row is inflated, and the holder then reuses the
         * references on every rebind.
         */
        public ViewHolder(View v) {
            super(v);
            container = v.findViewById(R.id.container);
            lblProdCode = v.findViewById(R.id.lbl_product_code);
            lblProdName = v.findViewById(R.id.lbl_product_name);
            lblItemType = v.findViewById(R.id.lbl_item_type);
            lblQty = v.findViewById(R.id.lbl_qty);
            lblQtyStockOut = v.findViewById(R.id.lbl_qty_stockout);
            lblQtyShipped = v.findViewById(R.id.lbl_qty_shipped);
            lblUom = v.findViewById(R.id.lbl_uom);
            lblRemarks = v.findViewById(R.id.lbl_remarks);
        }

        /**
         * Sets a new click listener on each bind, so the item and position a tap reports are the
         * ones from the latest binding.
         */
        public void bind(final JsonDeliveryOrderProductObject item, final int position, final OnItemClickListener listener) {
            itemView.setOnClickListener(v -> {
                listener.onItemClick(item, position);
            });
        }
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc=" Click Handlers ">
    public interface OnItemClickListener {
        /**
         * Position is the index in the list on screen, which differs from the index in the full
         * list while a search is active.
         */
        void onItemClick(JsonDeliveryOrderProductObject item, int position);
    }
    // </editor-fold>
}
