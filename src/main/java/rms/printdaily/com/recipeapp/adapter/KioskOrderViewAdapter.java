/*
 * Lists kiosk orders, each row showing the receipt number, order status, robot status and one text
 * line per ordered product, and filters the rows by receipt number. mDataset holds the full list
 * that was handed in. mDatasetFiltered is what is shown and is replaced by each filter result, so
 * positions in binding, clicks and getItems all refer to the filtered list. Row taps reach the
 * OnItemClickListener with the order and its position at bind time.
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

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import rms.printdaily.com.recipeapp.R;
import rms.printdaily.com.recipeapp.object.JsonKioskOrderObject;
import rms.printdaily.com.recipeapp.object.JsonKioskOrderProductObject;

public class KioskOrderViewAdapter extends
        RecyclerView.Adapter<KioskOrderViewAdapter.ViewHolder> implements Filterable {
    /**
     * The full list of orders; filtering always searches it.
     */
    private List<JsonKioskOrderObject> mDataset;
    /**
     * The orders now shown and counted by getItemCount.
     */
    private List<JsonKioskOrderObject> mDatasetFiltered;
    private OnItemClickListener mListener;
    private Context mContext;

    public interface OnItemClickListener {
        void onItemClick(JsonKioskOrderObject item, int position);
    }

    /**
     * Both fields start as the same list object, so with no filter applied the shown list is the
     * full list.
     */
    public KioskOrderViewAdapter(List<JsonKioskOrderObject> myDataset, Context context, OnItemClickListener listener) {
        mContext = context;
        mListener = listener;
        mDataset = myDataset;
        mDatasetFiltered = myDataset;
    }

    @NonNull
    @Override
    public KioskOrderViewAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.recycler_view_kiosk_order, parent, false);
        KioskOrderViewAdapter.ViewHolder vh = new KioskOrderViewAdapter.ViewHolder(v);
        return vh;
    }

    @Override
    public void onBindViewHolder(@NonNull KioskOrderViewAdapter.ViewHolder holder, int position) {
        JsonKioskOrderObject dataset = mDatasetFiltered.get(position);

        String receiptNo = dataset.receiptNo;
        // String.valueOf turns both status values into text for the labels.
        String orderStatus = String.valueOf(dataset.orderStatus);
        String robotStatus = String.valueOf(dataset.robotStatus);
        // Builds one line per product, each ending in a newline. Example: prodName "Tea", prodQty
        // 2, prodId 7, prodIng "none", prodSize "L" gives "- Tea (Qty: 2) [7][none][L]". An order
        // with no products shows an empty text.
        String orderItems = "";
        for(JsonKioskOrderProductObject orderItem : dataset.products){
            orderItems += "- " + orderItem.prodName + " (Qty: " + orderItem.prodQty + ") [" + orderItem.prodId + "]" +
                    "[" + orderItem.prodIng + "][" + orderItem.prodSize + "]" + "\n";
        }

        holder.lblReceiptNo.setText(receiptNo);
        holder.lblOrderStatus.setText(orderStatus);
        holder.lblRobotStatus.setText(robotStatus);
        holder.lblOrderItems.setText(orderItems);
        // bind sets a new click listener each time, so a recycled row reports the order it now
        // shows.
        holder.bind(dataset, position, mListener);

    }

    @Override
    public int getItemCount() {
        return mDatasetFiltered.size();
    }

    @Override
    public Filter getFilter() {
        // performFiltering runs on a worker thread and publishResults on the main thread, where
        // the shown list is swapped before notifyDataSetChanged.
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                String charString = constraint.toString();

                List<JsonKioskOrderObject> resultList;
                // An empty query restores the full list. Otherwise an order is kept when its
                // receipt number contains the query, ignoring case; for example "ab1" keeps
                // receipt "AB12".
                if (charString.isEmpty()) {
                    resultList = mDataset;
                } else {
                    List<JsonKioskOrderObject> filteredList = new ArrayList<>();
                    for (JsonKioskOrderObject row : mDataset) {
                        // match on receipt number
                        if (row.receiptNo.toLowerCase().contains(charString.toLowerCase())) {
                            filteredList.add(row);
                        }
                    }
                    resultList = filteredList;
                }

                FilterResults filterResults = new FilterResults();
                filterResults.values = resultList;
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // A missing result shows an empty list rather than null, so getItemCount can still
                // read a size.
                if (results != null && results.values != null) {
                    mDatasetFiltered = (List<JsonKioskOrderObject>) results.values;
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
        public final TextView lblReceiptNo;
        public final TextView lblOrderStatus;
        public final TextView lblRobotStatus;
        public final TextView lblOrderItems;

        public ViewHolder(View v) {
            super(v);
            container = v.findViewById(R.id.container);
            lblReceiptNo = v.findViewById(R.id.lbl_receipt_no);
            lblOrderStatus = v.findViewById(R.id.lbl_order_status);
            lblRobotStatus = v.findViewById(R.id.lbl_robot_status);
            lblOrderItems = v.findViewById(R.id.lbl_order_items);
        }

        /**
         * The listener gets the item and position captured at this bind.
         */
        public void bind(final JsonKioskOrderObject item, final int position, final OnItemClickListener listener) {
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onItemClick(item, position);
                }
            });
        }
    }

    /**
     * Returns the shown list object itself, which is the full list until a non-empty query has
     * been applied.
     */
    public List<JsonKioskOrderObject> getItems(){
        return mDatasetFiltered;
    }
}
