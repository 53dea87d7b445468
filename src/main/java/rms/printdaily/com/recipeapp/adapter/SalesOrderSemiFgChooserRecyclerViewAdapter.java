/*
 * Lets the user tick any number of semi-finished items from a searchable list. Rows show the code
 * and description in upper case, with a check image on selected items. A tap flips the item's
 * selection, updates that image and reports the item to the listener. mDataset is the full list
 * that the filter searches and getSelectItems scans, while mDatasetFiltered is what the rows show.
 * Both start as the caller's list itself, so selection flags live on the shared item objects.
 */
package rms.printdaily.com.recipeapp.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import rms.printdaily.com.recipeapp.R;
import rms.printdaily.com.recipeapp.object.JsonSemiFgObject;

public class SalesOrderSemiFgChooserRecyclerViewAdapter extends RecyclerView.Adapter<SalesOrderSemiFgChooserRecyclerViewAdapter.ViewHolder> implements Filterable {

    /**
     * mDataset is the full list. mDatasetFiltered is the shown one, equal to mDataset until a
     * non-empty query replaces it.
     */
    private List<JsonSemiFgObject> mDataset;
    private List<JsonSemiFgObject> mDatasetFiltered;

    private OnItemClickListener mListener;
    private Context mContext;

    public interface OnItemClickListener {
        void onItemClick(JsonSemiFgObject item, int poisition);
    }

    public SalesOrderSemiFgChooserRecyclerViewAdapter(List<JsonSemiFgObject> myDataset, Context ctx, OnItemClickListener listener) {
        mContext = ctx;
        mListener = listener;
        mDataset = myDataset;
        mDatasetFiltered = myDataset;
    }

    @Override
    public SalesOrderSemiFgChooserRecyclerViewAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_view_product, parent, false);
        return new SalesOrderSemiFgChooserRecyclerViewAdapter.ViewHolder(v);
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public final RelativeLayout container;
        public final TextView lblProductCode;
        public final TextView lblProductName;
        public final ImageView imgSelect;

        public ViewHolder(View v) {
            super(v);
            container = v.findViewById(R.id.container);
            lblProductCode = v.findViewById(R.id.lbl_product_code);
            lblProductName = v.findViewById(R.id.lbl_product_name);
            imgSelect = v.findViewById(R.id.img_select);
        }

        /**
         * The toggle updates the image directly instead of asking for a rebind. It uses the
         * position captured at bind time to write the item back into the shown list before
         * notifying the listener.
         */
        public void bind(final JsonSemiFgObject item, final int position, final OnItemClickListener listener) {
            itemView.setOnClickListener(v -> {
                item.setSelected(!item.isSelected);

                if (item.isSelected) {
                    imgSelect.setVisibility(View.VISIBLE);
                } else {
                    imgSelect.setVisibility(View.GONE);
                }

                mDatasetFiltered.set(position, item);
                listener.onItemClick(item, position);
            });
        }
    }

    @Override
    public void onBindViewHolder(SalesOrderSemiFgChooserRecyclerViewAdapter.ViewHolder holder, final int position) {
        final JsonSemiFgObject item = mDatasetFiltered.get(position);

        // code and description must not be null, since both are upper-cased directly.
        String Code = item.code.toUpperCase();
        String ProductName = item.description.toUpperCase();

        holder.lblProductCode.setText(Code);
        holder.lblProductName.setText(ProductName);
        // Visibility is taken from the item on every bind, so a reused holder does not keep
        // another row's check mark.
        holder.imgSelect.setVisibility(item.isSelected ? View.VISIBLE : View.GONE);

        //region Search Item Click
        holder.bind(item, position, mListener);
        //endregion
    }

    @Override
    public int getItemCount() {
        return mDatasetFiltered.size();
    }

    // Filter
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                // Does a case-insensitive substring match on the code, then the description, over
                // the full list; an empty query brings back mDataset itself.
                String searchString = constraint.toString();

                List<JsonSemiFgObject> result;
                if (searchString.isEmpty()) {
                    result = mDataset;
                } else {
                    List<JsonSemiFgObject> tempFilterList = new ArrayList<JsonSemiFgObject>();

                    for (JsonSemiFgObject item : mDataset) {
                        if (item.code.toLowerCase().contains(searchString.toLowerCase())) {
                            tempFilterList.add(item);
                        } else if (item.description.toLowerCase().contains(searchString.toLowerCase())) {
                            tempFilterList.add(item);
                        }
                    }

                    result = tempFilterList;
                }

                Filter.FilterResults filterResults = new Filter.FilterResults();
                filterResults.values = result;

                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence sequence, Filter.FilterResults filterResults) {
                // A null result shows an empty list.
                if (filterResults != null && filterResults.values != null) {
                    // found list
                    mDatasetFiltered = (List<JsonSemiFgObject>) filterResults.values;
                    notifyDataSetChanged();
                } else {
                    // no list
                    mDatasetFiltered = new ArrayList<JsonSemiFgObject>();
                    notifyDataSetChanged();
                }
            }
        };
    }

    //region get Items
    // get Items
    public List<JsonSemiFgObject> getSelectItems() {
        List<JsonSemiFgObject> list = new ArrayList<>();
        // Scans the full list rather than the shown one, so items selected before a search
        // narrowed the list are still returned, in full-list order.
        for (JsonSemiFgObject item : mDataset) {
            if (item.isSelected) {
                list.add(item);
            }
        }

        return list;
    }

    public List<JsonSemiFgObject> getItems() {
        // Returns the shown list, which is the filter result while a query is applied.
        return mDatasetFiltered;
    }
    //endregion
}
