/*
 * Shows the lines of a sales order as a multi-select list that can be narrowed by product code or
 * name. Tapping a row flips its isSelected flag, recolours the row straight away, and then hands
 * the row to the hosting context if that context implements OnItemClickListener. Because the flag
 * lives on the row objects themselves, selections survive filtering. getSelectItems collects them
 * from the full mDataset, not from the filtered view. The Filter searches mDataset and
 * publishResults replaces mDatasetFiltered, which all binding reads.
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

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import rms.printdaily.com.recipeapp.R;
import rms.printdaily.com.recipeapp.object.JsonSalesOrderDetailsObject;

public class SalesOrderItemsSelectorRecyclerViewAdapter
        extends RecyclerView.Adapter<SalesOrderItemsSelectorRecyclerViewAdapter.ViewHolder> implements Filterable {

    private List<JsonSalesOrderDetailsObject> mDataset;
    private List<JsonSalesOrderDetailsObject> mDatasetFiltered;
    private Context mContext;

    public interface OnItemClickListener {
        void onItemClick(JsonSalesOrderDetailsObject item, int position);
    }

    private OnItemClickListener mListener;

    /**
     * No listener is passed in; click callbacks depend only on the Context, as bind shows.
     */
    public SalesOrderItemsSelectorRecyclerViewAdapter(Context context, List<JsonSalesOrderDetailsObject> items) {
        mContext = context;
        mDataset = items;
        mDatasetFiltered = items;
    }


    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.recycler_view_default, parent, false);

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, final int position) {

        // The row is final so the click handler below can read and change its isSelected flag.
        final JsonSalesOrderDetailsObject row = mDatasetFiltered.get(position);

        // Missing product name, code or type is shown as "-" so a recycled row never keeps the
        // previous row's text.
        if(row.productName != null)
            holder.lblProductName.setText(row.productName.toUpperCase());
        else
            holder.lblProductName.setText("-");

        if(row.productCode != null)
            holder.lblItemCode.setText(row.productCode.toUpperCase());
        else
            holder.lblItemCode.setText("-");

        if(row.itemType != null)
            holder.lblitemtype.setText(row.itemType);
        else
            holder.lblitemtype.setText("-");

        // The colour is set from isSelected on every bind. This keeps a recycled row in step with
        // its flag after scrolling or filtering: info colour means selected, black means not
        // selected.
        if(row.isSelected){
            holder.lblProductName.setTextColor(mContext.getResources().getColor(R.color.info));
            holder.lblItemCode.setTextColor(mContext.getResources().getColor(R.color.info));
            holder.lblitemtype.setTextColor(mContext.getResources().getColor(R.color.info));
        }
        else {
            holder.lblProductName.setTextColor(mContext.getResources().getColor(R.color.black));
            holder.lblItemCode.setTextColor(mContext.getResources().getColor(R.color.black));
            holder.lblitemtype.setTextColor(mContext.getResources().getColor(R.color.black));
        }

        // The click handler changes the colours and the flag directly, without notifying the
        // adapter, so only this row redraws. The position it forwards is the one captured when
        // this bind ran.
        holder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (!row.isSelected) {
                    holder.lblProductName.setTextColor(mContext.getResources().getColor(R.color.info));
                    holder.lblItemCode.setTextColor(mContext.getResources().getColor(R.color.info));
                    holder.lblitemtype.setTextColor(mContext.getResources().getColor(R.color.info));
                    row.isSelected = true;
                } else {
                    holder.lblProductName.setTextColor(mContext.getResources().getColor(R.color.black));
                    holder.lblItemCode.setTextColor(mContext.getResources().getColor(R.color.black));
                    holder.lblitemtype.setTextColor(mContext.getResources().getColor(R.color.black));
                    row.isSelected = false;
                }

                // Called after the flag has changed, so the host sees the row's new selection
                // state.
                holder.bind(row, position, mListener);
            }
        });
    }

    @Override
    public int getItemCount() {
        return mDatasetFiltered.size();
    }

    /**
     * imgSelect and imgBorder are looked up here but are not read anywhere in this adapter.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public final LinearLayout container;
        public final TextView lblItemCode;
        public final TextView lblProductName;
        public final ImageView imgSelect;
        public final CardView imgBorder;
        public final TextView lblitemtype;

        public ViewHolder(View view) {
            super(view);
            container = (LinearLayout) view.findViewById(R.id.container);
            lblItemCode = (TextView) view.findViewById(R.id.lbl_product_code);
            lblProductName = (TextView) view.findViewById(R.id.lbl_product_name);
            imgSelect = (ImageView) view.findViewById(R.id.img_select);
            imgBorder = (CardView) view.findViewById(R.id.image_border);
            lblitemtype = (TextView) view.findViewById(R.id.lbl_item_type);

        }

        public void bind(final JsonSalesOrderDetailsObject item, final int position, final OnItemClickListener listener) {

            // The hosting context receives the click when it implements the listener
            if(mContext instanceof OnItemClickListener){
                ((OnItemClickListener)mContext).onItemClick(item, position);
            }
        }
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {
                // An empty query restores the full list. Otherwise a row matches when its product
                // code or product name contains the query, ignoring case, and the else-if adds
                // each row at most once. Null codes or names are skipped.
                String charString = charSequence.toString();
                List<JsonSalesOrderDetailsObject> result;
                if (charString.isEmpty()) {
                    result = mDataset;
                } else {
                    List<JsonSalesOrderDetailsObject> filteredList = new ArrayList<>();
                    for (JsonSalesOrderDetailsObject row : mDataset) {

                        if (row.productCode != null && row.productCode.toLowerCase().contains(charString.toLowerCase()) ) {
                            filteredList.add(row);
                        }
                        else if (row.productName != null && row.productName.toLowerCase().contains(charString.toLowerCase())) {
                            filteredList.add(row);
                        }
                    }

                    result = filteredList;
                }

                FilterResults filterResults = new FilterResults();
                filterResults.values = result;
                // The count is set here because publishResults uses it to choose its branch.
                filterResults.count = result.size();
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                // With matches, the new list is taken only if it exists. With a count of zero the
                // list is empty, or it is mDataset when that list is empty, and it is still
                // assigned so that the screen clears.
                if (filterResults.count > 0) {
                    if(filterResults.values!=null) {
                        mDatasetFiltered = (List<JsonSalesOrderDetailsObject>) filterResults.values;
                        notifyDataSetChanged();
                    }
                } else {
                    mDatasetFiltered = (List<JsonSalesOrderDetailsObject>) filterResults.values;
                    notifyDataSetChanged();
                }
            }
        };
    }

    /**
     * Walks the full mDataset, so rows selected and then hidden by the current query are still
     * returned, in their original order.
     */
    public List<JsonSalesOrderDetailsObject> getSelectItems() {
        List<JsonSalesOrderDetailsObject> selectedItems = new ArrayList<>();
        for (JsonSalesOrderDetailsObject row : mDataset) {
            if (row.isSelected)
                selectedItems.add(row);
        }

        return selectedItems;
    }


    /**
     * Returns the filtered list itself, matching the on-screen positions.
     */
    public List<JsonSalesOrderDetailsObject> getItems() {
        return mDatasetFiltered;
    }
}
