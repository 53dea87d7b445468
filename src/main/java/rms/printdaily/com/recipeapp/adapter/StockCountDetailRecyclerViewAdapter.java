/*
 * Shows stock count detail lines in a RecyclerView, one row per item with its code, description,
 * counted quantity with unit, and a marker that appears only for items that have a count. The
 * adapter keeps two list references: the full list given to the constructor and the list currently
 * displayed, which starts as the same list. The Filter narrows the full list by a case-insensitive
 * substring of code or description and swaps the displayed list in publishResults. From then on
 * row positions, the item count and getItems all refer to the displayed list. A row tap reports
 * the bound item and its displayed position to the listener given at construction.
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
import rms.printdaily.com.recipeapp.object.JsonStockCountDetailObject;

public class StockCountDetailRecyclerViewAdapter extends RecyclerView.Adapter<StockCountDetailRecyclerViewAdapter.ViewHolder> implements Filterable {

    /**
     * Full, unfiltered list; each filter pass starts from it, so a shorter query can widen the
     * result again.
     */
    private List<JsonStockCountDetailObject> mDataset;
    /**
     * List actually shown; publishResults replaces it as a whole rather than editing it in place.
     */
    private List<JsonStockCountDetailObject> mDatasetFiltered;
    private OnItemClickListener mListener;
    private Context mContext;

    public StockCountDetailRecyclerViewAdapter(List<JsonStockCountDetailObject> myDataset, Context context, OnItemClickListener listener) {
        mContext = context;
        mListener = listener;
        mDataset = myDataset;
        // Both fields hold the same list until the first filter result arrives, so the caller's
        // changes to that list show in both until then.
        mDatasetFiltered = myDataset;
    }

    @Override
    public StockCountDetailRecyclerViewAdapter.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                           int viewType) {

        // attachToRoot is false so RecyclerView attaches the row itself; the parent is still
        // passed so the layout root's params are applied.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.recycler_view_stockcount_detail_item, parent,
                        false);

        StockCountDetailRecyclerViewAdapter.ViewHolder viewHolder = new StockCountDetailRecyclerViewAdapter.ViewHolder(view);

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(StockCountDetailRecyclerViewAdapter.ViewHolder holder, int position) {
        // position indexes the displayed list, not the full one.
        JsonStockCountDetailObject jsonObject = mDatasetFiltered.get(position);

        String itemCode = jsonObject.itemCode;
        String itemDescription = jsonObject.itemDescription;
        String countUomName = jsonObject.countUomName;
        double countQuantity = jsonObject.countQuantity;
        boolean hasCount =  jsonObject.hasCount;

        holder.lblItemCode.setText(itemCode);
        holder.lblItemDesc.setText(itemDescription);
        // The quantity is formatted with the given pattern and the unit name is appended after one
        // space.
        holder.lblCountQty.setText(HelperNumber.Formatter(countQuantity, "#,##0.##") + " " + countUomName);

        // Both branches are needed because holders are recycled: without the GONE branch a row
        // reused from a counted item would keep its marker. GONE also removes the marker's space
        // from the row.
        if(hasCount) {
            holder.lblHasCount.setVisibility(View.VISIBLE);
        }
        else {
            holder.lblHasCount.setVisibility(View.GONE);
        }

        // The click listener is set again on every bind so a recycled holder reports its current
        // item, not the one it showed before.
        holder.bind(jsonObject, position, mListener);
    }

    @Override
    public int getItemCount() {
        return mDatasetFiltered.size();
    }
    public class ViewHolder extends RecyclerView.ViewHolder {

        public final RelativeLayout container;
        public final TextView lblItemCode;
        public final TextView lblItemDesc;
        public final TextView lblCountQty;
        public final LinearLayout lblHasCount;

        public ViewHolder(View v) {
            super(v);
            container = v.findViewById(R.id.container);
            lblHasCount = v.findViewById(R.id.label_has_count);
            lblItemCode = v.findViewById(R.id.label_item_code);
            lblItemDesc = v.findViewById(R.id.label_item_description);
            lblCountQty = v.findViewById(R.id.label_count_quantity);
        }

        /**
         * item and position are captured at bind time, so position is the index in the displayed
         * list as of that bind.
         */
        public void bind(final JsonStockCountDetailObject item, final int position, final OnItemClickListener listener) {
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
                // Filter runs performFiltering on a worker thread and publishResults on the UI
                // thread, so only publishResults touches the displayed list.
                String charString = charSequence.toString();
                List<JsonStockCountDetailObject> result;

                if (charString.isEmpty()) {

                    // An empty query restores the full list itself rather than a copy.
                    result = mDataset;

                } else {

                    List<JsonStockCountDetailObject> filteredList = new ArrayList();

                    for (JsonStockCountDetailObject item : mDataset) {

                        // Case-insensitive substring match: the query "oil" keeps an item
                        // described "Olive Oil" because both sides are lowered first. itemCode and
                        // itemDescription must be non-null for every item.
                        if (item.itemCode.toLowerCase().contains(charString.toLowerCase())
                                || item.itemDescription.toLowerCase().contains(charString.toLowerCase()))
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

                // Null results fall back to an empty list so getItemCount and onBindViewHolder
                // always have a list to read.
                if(filterResults == null || filterResults.values == null)
                {
                    mDatasetFiltered = new ArrayList<>();
                    notifyDataSetChanged();
                }
                else
                {
                    mDatasetFiltered = (List<JsonStockCountDetailObject>) filterResults.values;
                    notifyDataSetChanged();
                }

            }
        };
    }

    /**
     * Returns the displayed list, so after filtering it holds only the matching items.
     */
    public List<JsonStockCountDetailObject> getItems() {
        return mDatasetFiltered;
    }

    public interface OnItemClickListener {
        void onItemClick(JsonStockCountDetailObject item, int position);
    }
}
