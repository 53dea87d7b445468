/*
 * Lists raw materials for multi-selection in a RecyclerView, with a tick image on each chosen row
 * and a text filter over code and description. The selection flag lives on the JsonRawMatObject
 * items themselves, so ticks survive filtering and view recycling. getSelectItems gathers the
 * ticked items by scanning the full list, not just the shown rows. The adapter keeps the caller's
 * list by reference, and both list fields start as that same list.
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
import rms.printdaily.com.recipeapp.object.JsonRawMatObject;

public class SalesOrderRawMatChooserRecyclerViewAdapter extends RecyclerView.Adapter<SalesOrderRawMatChooserRecyclerViewAdapter.ViewHolder> implements Filterable {
    private Context mContext;
    /**
     * The rows currently shown: either mDataset itself or a new list built by the filter.
     */
    private List<JsonRawMatObject> mDatasetFiltered;
    private List<JsonRawMatObject> mDataset;
    private OnItemClickListener mListener;

    public SalesOrderRawMatChooserRecyclerViewAdapter(List<JsonRawMatObject> myDataset, Context context, OnItemClickListener listener) {
        mContext = context;
        mListener = listener;
        // Neither list is copied, so the adapter reads the caller's own list object.
        mDataset = myDataset;
        mDatasetFiltered = myDataset;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.recycler_view_product, parent,false);
        ViewHolder vh = new ViewHolder(view);
        return vh;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        final JsonRawMatObject item = mDatasetFiltered.get(position);

        String productCode = item.code.toUpperCase();
        String productName = item.description.toUpperCase();

        holder.lblProductCode.setText(productCode);
        holder.lblProductName.setText(productName);

        // Visibility is set both ways on each bind, so a recycled row does not keep the tick of
        // the item it showed before.
        holder.imgSelect.setVisibility(item.isSelected ? View.VISIBLE : View.GONE);

        // Handle item click and set the selection
        holder.bind(item, position, mListener);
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
                List<JsonRawMatObject> resultList;
                if (charString.isEmpty()) {
                    // An empty query shows the full list object again rather than a copy.
                    resultList = mDataset;
                } else {
                    List<JsonRawMatObject> filteredList = new ArrayList<>();
                    for (JsonRawMatObject row : mDataset) {
                        // Lowercasing both sides makes the match case-insensitive. The else-if
                        // keeps a row that matches on both code and description from being added
                        // twice.
                        if (row.code.toLowerCase().contains(charString.toLowerCase())) {
                            filteredList.add(row);
                        } else if (row.description.toLowerCase().contains(charString.toLowerCase())) {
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
            protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                if (filterResults != null && filterResults.values != null) {
                    mDatasetFiltered = (List<JsonRawMatObject>) filterResults.values;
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
        public final TextView lblProductCode;
        public final TextView lblProductName;
        public final ImageView imgSelect;

        public ViewHolder(View view) {
            super(view);
            container = (RelativeLayout) view.findViewById(R.id.container);
            lblProductCode = view.findViewById(R.id.lbl_product_code);
            lblProductName = view.findViewById(R.id.lbl_product_name);
            imgSelect = view.findViewById(R.id.img_select);
        }

        public void bind(final JsonRawMatObject item, final int position, final OnItemClickListener listener) {
            // Handle item click and set the selection
            itemView.setOnClickListener(v -> {
                // Selection is flipped by passing the negated flag to setSelected. The tick is
                // then shown or hidden from the flag read back afterwards, without a rebind.
                item.setSelected(!item.isSelected);

                if (item.isSelected) {
                    imgSelect.setVisibility(View.VISIBLE);
                } else {
                    imgSelect.setVisibility(View.GONE);
                }

                // The position is the filtered-list index captured at bind time; the list entry is
                // located by the item itself.
                int currentIndex = mDatasetFiltered.indexOf(item);
                if (currentIndex >= 0) {
                    mDatasetFiltered.set(currentIndex, item);
                }
                // The position passed on is the row's index in the shown list at bind time, not
                // its index in the full list.
                listener.onItemClick(item, position);
            });
        }
    }

    /**
     * Scans mDataset rather than the shown rows, so items that were ticked and then hidden by the
     * current search are still returned, in full-list order.
     */
    public List<JsonRawMatObject> getSelectItems() {
        List<JsonRawMatObject> tempItems = new ArrayList<>();
        for(JsonRawMatObject item : mDataset) {
            if (item.isSelected) {
                tempItems.add(item);
            }
        }

        return tempItems;
    }

    /**
     * The shown rows, which after a search may be fewer than the full list.
     */
    public List<JsonRawMatObject> getItems() {
        return mDatasetFiltered;
    }

    public interface OnItemClickListener {
        void onItemClick(JsonRawMatObject item, int position);
    }
}
