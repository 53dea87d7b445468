/*
 * Lists purchase-order items in a RecyclerView with only code, description and quantity with unit,
 * plus a text filter and a tap callback. The caller's list is held as mDataset. mDatasetFiltered
 * starts as that same list and is what rows are counted and bound from. Each published filter
 * result replaces it with the matches taken from mDataset. A tap passes the row's item and its
 * visible position to the listener given to the constructor.
 */
package rms.printdaily.com.recipeapp.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import rms.printdaily.com.recipeapp.R;
import rms.printdaily.com.recipeapp.object.JsonPurchaseOrderItemObject;

public class ReceivingPoItemRecyclerViewAdapter extends RecyclerView.Adapter<ReceivingPoItemRecyclerViewAdapter.ViewHolder> implements Filterable {
    public interface OnItemClickListener {
        void onItemClick(JsonPurchaseOrderItemObject object, int position);
    }

    /**
     * Full list that every filter pass searches; it is never replaced after construction.
     */
    private List<JsonPurchaseOrderItemObject> mDataset;
    /**
     * List shown on screen, swapped only in publishResults.
     */
    private List<JsonPurchaseOrderItemObject> mDatasetFiltered;
    private Context mContext;
    private OnItemClickListener mListener;

    public ReceivingPoItemRecyclerViewAdapter(List<JsonPurchaseOrderItemObject> purchaseOrderItemsDataset, Context context, OnItemClickListener clickListener) {
        mDataset = purchaseOrderItemsDataset;
        mDatasetFiltered = purchaseOrderItemsDataset;
        mContext = context;

        this.mListener = clickListener;
    }

    @NonNull
    @Override
    public ReceivingPoItemRecyclerViewAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.rv_receiving_poitem_view, parent, false);
        ReceivingPoItemRecyclerViewAdapter.ViewHolder vh = new ReceivingPoItemRecyclerViewAdapter.ViewHolder(v);
        return vh;
    }

    @Override
    public void onBindViewHolder(@NonNull ReceivingPoItemRecyclerViewAdapter.ViewHolder holder, int position) {
        // Position is an index into the filtered list, the same one getItemCount counts.
        JsonPurchaseOrderItemObject o = mDatasetFiltered.get(position);

        String itemCode = o.itemCode;
        String itemDescription = o.itemDescription;
        String uomName = o.uomName;
        double qty = o.quantity;

        holder.lblItemCode.setText(itemCode);
        holder.lblItemDescription.setText(itemDescription);
        // The double quantity prints with a decimal, so 3 units of "pcs" read "3.0 pcs".
        holder.lblQuantity.setText(qty + " " + uomName);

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
                List<JsonPurchaseOrderItemObject> result;
                // An empty query restores the full list by returning mDataset itself.
                if(charString.isEmpty())
                    result = mDataset;
                else {
                    List<JsonPurchaseOrderItemObject> filteredList = new ArrayList<>();
                    for(JsonPurchaseOrderItemObject o : mDataset) {
                        // A case-insensitive substring match on code, else on description, so an
                        // item is added at most once; query "mil" keeps description "Fresh Milk".
                        if (o.itemCode.toLowerCase().contains(charString.toLowerCase())) {
                            filteredList.add(o);
                        } else if(o.itemDescription.toLowerCase().contains(charString.toLowerCase())) {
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
                // A null result is shown as an empty list, not the previous matches.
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

    public class ViewHolder extends RecyclerView.ViewHolder {
        public final LinearLayout container;
        public final TextView lblItemCode;
        public final TextView lblItemDescription;
        public final TextView lblQuantity;

        public ViewHolder(View v) {
            super(v);
            container = (LinearLayout) v.findViewById(R.id.container);

            lblItemCode = (TextView)v.findViewById(R.id.label_item_code);
            lblItemDescription = (TextView)v.findViewById(R.id.label_item_description);
            lblQuantity = (TextView)v.findViewById(R.id.label_quantity_uom);
        }

        public void bind(final JsonPurchaseOrderItemObject item, final int position, final OnItemClickListener listener) {
            // Set on each bind so a recycled row reports its current item and position.
            itemView.setOnClickListener((View view) -> listener.onItemClick(item, position));
        }
    }

    /**
     * Returns the visible list, which tap positions index into.
     */
    public List<JsonPurchaseOrderItemObject> getItems() {
        return mDatasetFiltered;
    }
}
