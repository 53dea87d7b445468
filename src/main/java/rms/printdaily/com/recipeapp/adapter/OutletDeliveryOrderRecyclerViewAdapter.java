/*
 * Shows delivery orders as list rows and narrows them with a free-text search. The constructor
 * stores the caller's list as both the full and the displayed list. getFilter builds a new
 * displayed list from the full one and publishResults swaps it in and redraws. onBindViewHolder
 * reads only the displayed list, turns each order's products into one numbered text block, and has
 * the holder report taps to the listener.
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

public class OutletDeliveryOrderRecyclerViewAdapter
        extends
            RecyclerView.Adapter<OutletDeliveryOrderRecyclerViewAdapter.ViewHolder>
        implements
            Filterable {

    /** Preserve a reference to the data (items) in an array. **/
    private List<JsonDeliveryOrderObject> mDataset;
    /** Preserve a reference to the filtered data (items) in an array **/
    private List<JsonDeliveryOrderObject> mDatasetFiltered; // Search Function
    /** Preserve a reference to context **/
    private Context mContext;
    /** Click Interface **/
    private OnItemClickListener mListener;
    /**
     * Receives the tapped order and the adapter position it had when its row was last bound.
     */
    public interface OnItemClickListener {
        void onItemClick(JsonDeliveryOrderObject item, int position);
    }

    /**
     * <p>Class to implement ViewHolder Pattern.</p>
     *
     * Provide a reference to the views for each data item
     * Complex data items may need more than one view per item, and
     * you provide access to all the views for a data item in a view holder
     */
    public class ViewHolder extends RecyclerView.ViewHolder {

        public final RelativeLayout container;
        public final LinearLayout pnlDriver;
        public final TextView lblDoNo;
        public final TextView lblDebtorName;
        public final TextView lblLinkedDocNo;
        public final TextView lblDeliveryDate;
        public final TextView lblStatus;
        public final TextView lblDoItems;
        public final TextView lblDriverName;

        public ViewHolder(View itemView) {
            super(itemView);

            container = itemView.findViewById(R.id.container);
            pnlDriver = itemView.findViewById(R.id.pnl_driver);
            lblDriverName = itemView.findViewById(R.id.lbl_driver_name);
            lblDoNo = itemView.findViewById(R.id.lbl_do_no);
            lblLinkedDocNo = itemView.findViewById(R.id.lbl_linked_docno);
            lblDebtorName = itemView.findViewById(R.id.lbl_debtor_name);
            lblDeliveryDate = itemView.findViewById(R.id.lbl_do_date);
            lblStatus= itemView.findViewById(R.id.lbl_status);
            lblDoItems = itemView.findViewById(R.id.lbl_do_items);
        }

        /**
         * The click handler is replaced on every bind so a recycled row reports the order it now
         * shows; the position is captured at bind time and is not updated if rows move without a
         * rebind.
         */
        public void bind(final JsonDeliveryOrderObject item, final int position, final OnItemClickListener listener) {
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onItemClick(item, position);
                }
            });
        }
    }

    /**
     * <p>Class Constructor.</p>
     *
     * @param myDataset DataSet
     */
    public OutletDeliveryOrderRecyclerViewAdapter (
            List<JsonDeliveryOrderObject> myDataset, Context context, OnItemClickListener listener
    ) {

        this.mContext = context;
        this.mListener = listener;

        this.mDataset = myDataset;
        // Both fields start as the same list object, so every row is shown until a filter runs,
        // and the caller's later edits to that list appear once the adapter is notified.
        this.mDatasetFiltered = myDataset;
    }

    /** Create new views (invoked by the layout manager) **/
    @Override
    public OutletDeliveryOrderRecyclerViewAdapter.ViewHolder onCreateViewHolder (
            ViewGroup parent, int viewType
    ) {

        //Reference to our layout for each row
        View v;
        v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.rv_outlet_delivery_order_item, parent, false);

        return new ViewHolder(v);
    }


    /** Replace the contents of a view (invoked by the layout manager) **/
    @Override
    public void onBindViewHolder(
            final OutletDeliveryOrderRecyclerViewAdapter.ViewHolder holder,
            int position
    ) {

        final JsonDeliveryOrderObject entity = mDatasetFiltered.get(position);

        // Builds one line per product, numbered from 1, e.g. a product "Flour" with quantity
        // 1234.5 in "kg" becomes "1)  Flour  [ 1,234.5 kg ]\n"; with no products the label is left
        // empty.
        String _productList = "";
        int i = 1;
        for (JsonDeliveryOrderProductObject product: entity.deliveryOrderProducts) {
            String _products = _productList +
                    i + ")  " + product.productName + "  [ " +
                    HelperNumber.Formatter(product.quantity, "#,##0.##")   + " " + product.uomName + " ]\n";
            _productList = _products;
            i++;
        }

        // The driver panel is shown only when a driver id is set, and driverName is upper-cased
        // there; GONE also removes the panel's space so a recycled row does not keep an earlier
        // driver.
        if(entity.driverUserId != null){
            holder.pnlDriver.setVisibility(View.VISIBLE);
            holder.lblDriverName.setText(entity.driverName.toUpperCase());
        } else {
            holder.pnlDriver.setVisibility(View.GONE);
        }
        holder.lblDoNo.setText(entity.deliveryOrderNo);
        // Shows the sales order number if present, otherwise the stock transfer number, otherwise
        // "-".
        holder.lblLinkedDocNo.setText(entity.salesOrderNo == null?entity.stockTransferNo == null?"-":entity.stockTransferNo:entity.salesOrderNo);
        holder.lblStatus.setText(entity.status);
        // Orders with no debtor get a fixed "<NON-CUSTOMER>" label instead of a name.
        holder.lblDebtorName.setText(entity.debtorName == null?"<NON-CUSTOMER>":entity.debtorName.toUpperCase());

        holder.lblDeliveryDate.setText(entity.deliveryOrderDateText);
        holder.lblDoItems.setText(_productList);

        //Set OnClick Listener for each entity
        holder.bind(entity, position, mListener);
    }

    /**
     * Counts the filtered list, so after a search only matching rows exist for the RecyclerView.
     */
    @Override
    public int getItemCount() { return mDatasetFiltered.size(); }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {
                String charString = charSequence.toString();
                List<JsonDeliveryOrderObject> result;
                // An empty query returns mDataset itself rather than a copy, so the displayed list
                // becomes the full list object again.
                if (charString.isEmpty()) {
                    result = mDataset;
                } else {
                    List<JsonDeliveryOrderObject> filteredList = new ArrayList<>();

                    // Matches are case-insensitive substring checks on the delivery order number,
                    // then the sales order number, stock transfer number, debtor name and remarks;
                    // the else-if chain adds a row at most once even when several fields match,
                    // e.g. query "do1" matches "DO100" on its first field.
                    for (JsonDeliveryOrderObject row : mDataset) {
                        if (row.deliveryOrderNo.toLowerCase().contains(charString.toLowerCase()) ) {
                            filteredList.add(row);
                        }
                        else if ( !HelperString.IsNullOrEmpty(row.salesOrderNo) && row.salesOrderNo.toLowerCase().contains(charString.toLowerCase()) ){
                            filteredList.add(row);
                        }
                        else if ( !HelperString.IsNullOrEmpty(row.stockTransferNo) && row.stockTransferNo.toLowerCase().contains(charString.toLowerCase()) ){
                            filteredList.add(row);
                        }
                        else if ( !HelperString.IsNullOrEmpty(row.debtorName) && row.debtorName.toLowerCase().contains(charString.toLowerCase()) ){
                            filteredList.add(row);
                        }
                        else if ( !HelperString.IsNullOrEmpty(row.remarks) && row.remarks.toLowerCase().contains(charString.toLowerCase()) ){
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
                // Missing results are treated as no matches, so the list is cleared instead of
                // keeping stale rows.
                if (filterResults != null && filterResults.values != null) {
                    mDatasetFiltered = (List<JsonDeliveryOrderObject>) filterResults.values;
                    notifyDataSetChanged();
                } else {
                    mDatasetFiltered = new ArrayList<>();
                    notifyDataSetChanged();
                }
            }
        };
    }
    /**
     * Returns the list currently on screen, which is the filtered one after a search.
     */
    public List<JsonDeliveryOrderObject> getItems(){ return mDatasetFiltered; }
}
