/*
 * Shows delivery orders in a RecyclerView with a text search over several document fields.
 * mDataset holds the full list and mDatasetFiltered the list on screen; both start as the caller's
 * list, and only publishResults swaps the second. Binding turns each order's product list into a
 * numbered multi-line summary. It also chooses which linked document number to show and shows the
 * driver panel only for orders with a driver. A tap passes the order and its on-screen position to
 * the listener.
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

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import rms.printdaily.com.recipeapp.R;
import rms.printdaily.com.recipeapp.helper.HelperNumber;
import rms.printdaily.com.recipeapp.helper.HelperString;
import rms.printdaily.com.recipeapp.object.JsonDeliveryOrderObject;
import rms.printdaily.com.recipeapp.object.JsonDeliveryOrderProductObject;

public class DeliveryOrderRecyclerViewAdapter extends RecyclerView.Adapter<DeliveryOrderRecyclerViewAdapter.ViewHolder> implements Filterable {

    private Context mContext;
    /**
     * Full list scanned by every search.
     */
    private List<JsonDeliveryOrderObject> mDataset;
    /**
     * Displayed list that onBindViewHolder, getItemCount and getItems use.
     */
    private List<JsonDeliveryOrderObject> mDatasetFiltered;
    private OnItemClickListener mListener;

    public DeliveryOrderRecyclerViewAdapter(List<JsonDeliveryOrderObject> myDataset, Context context, OnItemClickListener listener) {
        this.mContext = context;
        this.mListener = listener;
        this.mDataset = myDataset;
        this.mDatasetFiltered = myDataset;
    }

    @Override
    public DeliveryOrderRecyclerViewAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.rv_delivery_order_item, parent, false);
        return new DeliveryOrderRecyclerViewAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final DeliveryOrderRecyclerViewAdapter.ViewHolder holder, final int position) {
        // Position indexes the filtered list, so it matches what the user sees after a search.
        final JsonDeliveryOrderObject obj = mDatasetFiltered.get(position);

        // Builds one numbered line per product, each ending in a newline. Two products, Flour 2.5
        // kg and Sugar 1000 kg, give "1)  Flour  [ 2.5 kg ]\n2)  Sugar  [ 1,000 kg ]\n". An empty
        // product list gives "", and deliveryOrderProducts must not be null.
        String doProductItems = "";
        int x = 1;
        for (JsonDeliveryOrderProductObject product : obj.deliveryOrderProducts) {
            doProductItems += x + ")  " + product.productName + "  [ " + HelperNumber.Formatter(product.quantity, "#,##0.##") + " " + product.uomName + " ]" + "\n";
            x++;
        }

        // The panel is shown only when a driver id is set. driverName is then uppercased directly,
        // so it must be set whenever driverUserId is. The else branch resets the panel on recycled
        // holders.
        if(obj.driverUserId!=null) {
            holder.pnlDriver.setVisibility(View.VISIBLE);
            holder.lblDriverName.setText(obj.driverName.toUpperCase());
        } else {
            holder.pnlDriver.setVisibility(View.GONE);
        }
        holder.lblDoNo.setText(obj.deliveryOrderNo);
        // The sales order number wins when present, else the stock transfer number, else "-"; only
        // null counts as absent here, not an empty string.
        holder.lblLinkedDocNo.setText(obj.salesOrderNo == null ? (obj.stockTransferNo == null ? "-" : obj.stockTransferNo) : obj.salesOrderNo);
        holder.lblStatus.setText(obj.status);
        // An order with no debtor is labeled "<NON-CUSTOMER>"; names are shown in upper case.
        holder.lblDebtorName.setText(obj.debtorName == null ? "<NON-CUSTOMER>" : obj.debtorName.toUpperCase());
        holder.lblDeliveryDate.setText(obj.deliveryOrderDateText);
        holder.lblDoItems.setText(doProductItems);

        holder.bind(obj, position, mListener);
    }

    @Override
    public int getItemCount() {
        return mDatasetFiltered.size();
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                // An empty query restores the full list. Otherwise an order is kept if the query
                // appears, ignoring case, in its DO number, sales order number, stock transfer
                // number, debtor name or remarks, checked in that order. The first hit adds it
                // once. Optional fields are skipped when null or empty, but deliveryOrderNo is
                // lowercased unchecked and must be set.
                String charString = constraint.toString();
                List<JsonDeliveryOrderObject> resultList;
                if (charString.isEmpty()) {
                    resultList = mDataset;
                } else {
                    List<JsonDeliveryOrderObject> filteredList = new ArrayList<>();

                    for (JsonDeliveryOrderObject object : mDataset) {
                        if (object.deliveryOrderNo.toLowerCase().contains(charString.toLowerCase())) {
                            filteredList.add(object);
                        } else if (!HelperString.IsNullOrEmpty(object.salesOrderNo) && object.salesOrderNo.toLowerCase().contains(charString.toLowerCase())) {
                            filteredList.add(object);
                        } else if (!HelperString.IsNullOrEmpty(object.stockTransferNo) && object.stockTransferNo.toLowerCase().contains(charString.toLowerCase())) {
                            filteredList.add(object);
                        } else if (!HelperString.IsNullOrEmpty(object.debtorName) && object.debtorName.toLowerCase().contains(charString.toLowerCase())) {
                            filteredList.add(object);
                        } else if (!HelperString.IsNullOrEmpty(object.remarks) && object.remarks.toLowerCase().contains(charString.toLowerCase())) {
                            filteredList.add(object);
                        }
                    }

                    resultList = filteredList;
                }

                // The result is handed to publishResults, which stores it in mDatasetFiltered.
                FilterResults filterResults = new FilterResults();
                filterResults.values = resultList;
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // A null result clears the display to an empty list instead of keeping the
                // previous rows, and the full redraw follows either way.
                if (results != null && results.values != null) {
                    mDatasetFiltered = (List<JsonDeliveryOrderObject>) results.values;
                } else {
                    mDatasetFiltered = new ArrayList<>();
                }

                notifyDataSetChanged();
            }
        };
    }

    /**
     * Returns the on-screen list itself, so during a search callers get only the matching orders.
     */
    public List<JsonDeliveryOrderObject> getItems() {
        return mDatasetFiltered;
    }

    // <editor-fold defaultstate="collapsed" desc=" RecyclerView ViewHolder ">
    public class ViewHolder extends RecyclerView.ViewHolder {
        public final RelativeLayout container;
        public final LinearLayout pnlDriver;
        public final TextView lblDoNo;
        public final TextView lblLinkedDocNo;
        public final TextView lblDriverName;
        public final TextView lblDebtorName;
        public final TextView lblDeliveryDate;
        public final TextView lblStatus;
        public final TextView lblDoItems;

        /**
         * Looks up every row view once per inflated layout; later binds reuse these references.
         */
        public ViewHolder(View v) {
            super(v);
            container = v.findViewById(R.id.container);
            pnlDriver = v.findViewById(R.id.pnl_driver);
            lblDoNo = v.findViewById(R.id.lbl_do_no);
            lblLinkedDocNo = v.findViewById(R.id.lbl_linked_docno);
            lblDriverName = v.findViewById(R.id.lbl_driver_name);
            lblDebtorName = v.findViewById(R.id.lbl_debtor_name);
            lblDeliveryDate = v.findViewById(R.id.lbl_do_date);
            lblStatus = v.findViewById(R.id.lbl_status);
            lblDoItems = v.findViewById(R.id.lbl_do_items);
        }

        /**
         * Replaces the click listener on every bind so a recycled holder reports its current order
         * and position, not those of the row it showed before.
         */
        public void bind(final JsonDeliveryOrderObject item, final int position, final OnItemClickListener listener) {
            itemView.setOnClickListener(v -> {
                listener.onItemClick(item, position);
            });
        }
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc=" Click Handlers ">
    public interface OnItemClickListener {
        /**
         * Receives the tapped order and its index in the list on screen.
         */
        void onItemClick(JsonDeliveryOrderObject item, int position);
    }
    // </editor-fold>
}
