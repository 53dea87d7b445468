/*
 * Presents stock request items as selectable rows: tapping a row flips the item's own isSelected
 * flag and recolors its three labels between the info and black colors. Selection is stored on the
 * item objects, so it survives view recycling and filtering, and getSelectItems reads it back from
 * the full list. After each tap the holder's bind forwards the item and position to the hosting
 * Context when that Context implements OnItemClickListener. Filtering matches item code or name
 * case-insensitively and swaps the displayed list, the same way the app's other list adapters do.
 */
package rms.printdaily.com.recipeapp.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import rms.printdaily.com.recipeapp.R;
import rms.printdaily.com.recipeapp.object.JsonStockRequestDetails;

public class StockRequestItemsSelectorRecyclerViewAdapter extends RecyclerView.Adapter<StockRequestItemsSelectorRecyclerViewAdapter.ViewHolder> implements Filterable {

    /**
     * Full list; getSelectItems and every filter pass read from it.
     */
    private List<JsonStockRequestDetails> mDataset;
    /**
     * Currently displayed list, which positions and getItemCount refer to.
     */
    private List<JsonStockRequestDetails> mDatasetFiltered;
    private OnItemClickListener mListener;
    /**
     * Used for color resources and, in bind, as the receiver of selection changes.
     */
    private Context mContext;

    @Override
    public StockRequestItemsSelectorRecyclerViewAdapter.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                                              int viewType) {

        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.recycler_view_default, parent,
                        false);

        StockRequestItemsSelectorRecyclerViewAdapter.ViewHolder viewHolder = new StockRequestItemsSelectorRecyclerViewAdapter.ViewHolder(view);

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(final StockRequestItemsSelectorRecyclerViewAdapter.ViewHolder holder, final int position) {
        // final because the click lambda below reads and changes this item.
        final JsonStockRequestDetails jsonObject = mDatasetFiltered.get(position);

        if(jsonObject.itemName != null) {
            // Code and name are upper-cased for display only; the stored strings keep their case,
            // and the filter lowers them anyway.
            holder.lblProductName.setText(jsonObject.itemName.toUpperCase());
        }
        if(jsonObject.itemCode != null) {
            holder.lblItemCode.setText(jsonObject.itemCode.toUpperCase());
        }
        if(jsonObject.itemType != null) {
            holder.lblitemtype.setText(jsonObject.itemType);
        }

        // Colors are set in both branches because a recycled holder may still carry the other
        // state's color.
        if(jsonObject.isSelected) {
            holder.lblProductName.setTextColor(mContext.getResources().getColor(R.color.info));
            holder.lblItemCode.setTextColor(mContext.getResources().getColor(R.color.info));
            holder.lblitemtype.setTextColor(mContext.getResources().getColor(R.color.info));
        }
        else {
            holder.lblProductName.setTextColor(mContext.getResources().getColor(R.color.black));
            holder.lblItemCode.setTextColor(mContext.getResources().getColor(R.color.black));
            holder.lblitemtype.setTextColor(mContext.getResources().getColor(R.color.black));
        }

        // The tap updates the model and the labels directly instead of asking for a rebind, so the
        // row changes at once.
        holder.container.setOnClickListener(view -> {
            // Toggle: a first tap on an unselected item sets the flag true and colors the labels
            // info; a second tap sets it false and restores black.
            if(!jsonObject.isSelected) {
                holder.lblProductName.setTextColor(mContext.getResources().getColor(R.color.info));
                holder.lblItemCode.setTextColor(mContext.getResources().getColor(R.color.info));
                holder.lblitemtype.setTextColor(mContext.getResources().getColor(R.color.info));
                jsonObject.isSelected = true;
            }
            else {
                holder.lblProductName.setTextColor(mContext.getResources().getColor(R.color.black));
                holder.lblItemCode.setTextColor(mContext.getResources().getColor(R.color.black));
                holder.lblitemtype.setTextColor(mContext.getResources().getColor(R.color.black));
                jsonObject.isSelected = false;
            }

            // bind runs after the flag is flipped, so the receiver sees the item's new selection
            // state.
            holder.bind(jsonObject, position, mListener);
        });


    }

    @Override
    public int getItemCount() {
        return mDatasetFiltered.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        public final LinearLayout container;
        public final ImageView imgSelect;
        public final CardView imgBorder;
        public final TextView lblItemCode;
        public final TextView lblProductName;
        public final TextView lblitemtype;

        public ViewHolder(View v) {
            super(v);
            container = v.findViewById(R.id.container);
            lblItemCode = v.findViewById(R.id.lbl_product_code);
            lblProductName = v.findViewById(R.id.lbl_product_name);
            imgSelect = v.findViewById(R.id.img_select);
            imgBorder = v.findViewById(R.id.image_border);
            lblitemtype = v.findViewById(R.id.lbl_item_type);
        }

        /**
         * Called only from the tap handler, so the host hears about taps and not about rows being
         * displayed.
         */
        public void bind(final JsonStockRequestDetails item, final int position, final OnItemClickListener listener) {

            // The hosting context receives the selection change when it listens for it
            if(mContext instanceof OnItemClickListener) {
                ((OnItemClickListener) mContext).onItemClick(item, position);
            }


        }
    }

    /**
     * The Context given here is both the color source and the selection receiver; both list fields
     * start as the same list.
     */
    public StockRequestItemsSelectorRecyclerViewAdapter(Context context, List<JsonStockRequestDetails> myDataset) {
        mContext = context;
        mDataset = myDataset;
        mDatasetFiltered = myDataset;
    }

    /**
     * Scans the full list rather than the displayed one, so items selected before a filter hid
     * them are still returned, in original list order. The returned list is new, but the items in
     * it are the same objects.
     */
    public List<JsonStockRequestDetails> getSelectItems() {
        List<JsonStockRequestDetails> objList = new ArrayList<>();
        for(JsonStockRequestDetails obj: mDataset) {
            if(obj.isSelected)
                objList.add(obj);
        }

        return objList;
    }

    /**
     * Returns the displayed list, which after filtering holds only matching items.
     */
    public List<JsonStockRequestDetails> getItems() {
        return mDatasetFiltered;
    }

    @Override
    public Filter getFilter() {

        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {
                String charString = charSequence.toString();
                List<JsonStockRequestDetails> result;

                if (charString.isEmpty()) {

                    // An empty query restores the full list by reference, with each item's
                    // selection flag unchanged.
                    result = mDataset;

                } else {

                    List<JsonStockRequestDetails> filteredList = new ArrayList();

                    // The code is checked first and the name only when the code misses, so an item
                    // matching on both is still added once; itemCode and itemName must be non-null
                    // for every item.
                    for (JsonStockRequestDetails item : mDataset) {

                        // match on item code or item name
                        if (item.itemCode.toLowerCase().contains(charString.toLowerCase()))
                        {
                            filteredList.add(item);
                        }
                        else {
                            if (item.itemName.toLowerCase().contains(charString.toLowerCase())) {
                                filteredList.add(item);
                            }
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

                // A null result set becomes an empty list so getItemCount and onBindViewHolder
                // still have a list to read.
                if(filterResults != null && filterResults.values != null) {
                    mDatasetFiltered = (List<JsonStockRequestDetails>) filterResults.values;

                    // refresh the list with filtered data
                    notifyDataSetChanged();
                }
                else {
                    mDatasetFiltered = new ArrayList<>();

                    notifyDataSetChanged();
                }
            }
        };
    }

    public interface OnItemClickListener {
        void onItemClick(JsonStockRequestDetails item, int position);
    }
}
