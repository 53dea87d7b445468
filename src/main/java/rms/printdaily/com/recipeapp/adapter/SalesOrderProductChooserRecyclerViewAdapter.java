/*
 * Lists products for picking in a RecyclerView, with a check image marking each selected product,
 * and a text filter on code or name. Selection is stored on each JsonProductObject through
 * setSelected, so it persists across filtering. getSelectItems gathers selected products from the
 * full mDataset. onBindViewHolder reads mDatasetFiltered, shows the check from isSelected and
 * attaches a click handler. That handler toggles the product, updates the check image in place and
 * reports the product and its bound position to the listener given to the constructor.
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

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import rms.printdaily.com.recipeapp.R;
import rms.printdaily.com.recipeapp.object.JsonProductObject;

public class SalesOrderProductChooserRecyclerViewAdapter
        extends RecyclerView.Adapter<SalesOrderProductChooserRecyclerViewAdapter.ViewHolder> implements Filterable {

    private OnItemClickListener mListener;
    private List<JsonProductObject> mDataset;
    private List<JsonProductObject> mDatasetFiltered;
    private Context mContext;

    public interface OnItemClickListener {
        void onItemClick(JsonProductObject item, int position);
    }

    /**
     * The list is kept by reference in both fields, so the filtered view begins as the same list
     * object as the full one.
     */
    public SalesOrderProductChooserRecyclerViewAdapter(List<JsonProductObject> items, Context context, OnItemClickListener listener) {
        mContext = context;
        mListener = listener;
        mDataset = items;
        mDatasetFiltered = items;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.recycler_view_product, parent, false);

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, final int position) {

        JsonProductObject row = mDatasetFiltered.get(position);

        // Code and name are read without a null check here and in the filter, so each product is
        // expected to carry both.
        String code = row.code.toUpperCase();
        String name = row.name.toUpperCase();

        holder.lblProductCode.setText(code);
        holder.lblProductName.setText(name);


        // The check image is shown or hidden explicitly on every bind, so a recycled holder
        // matches the product it now shows.
        if(row.isSelected){
            holder.imgSelect.setVisibility(View.VISIBLE);
        }
        else{
            holder.imgSelect.setVisibility(View.GONE);
        }



        holder.bind(row, position, mListener);
    }

    @Override
    public int getItemCount() {
        return mDatasetFiltered.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public final RelativeLayout container;
        public final TextView lblProductCode;
        public final TextView lblProductName;
        public final ImageView imgSelect;

        public ViewHolder(View view) {
            super(view);
            container = (RelativeLayout) view.findViewById(R.id.container);
            lblProductCode = (TextView) view.findViewById(R.id.lbl_product_code);
            lblProductName = (TextView) view.findViewById(R.id.lbl_product_name);
            imgSelect = (ImageView) view.findViewById(R.id.img_select);

        }

        /**
         * Re-bound on every onBindViewHolder call, so the handler always acts on the product
         * currently in this holder.
         */
        public void bind(final JsonProductObject item, final int position, final OnItemClickListener listener) {
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The flag is flipped before the image is updated and before the listener
                    // runs, so the listener sees the new state.
                    item.setSelected(!item.isSelected);

                    if(item.isSelected)
                        imgSelect.setVisibility(View.VISIBLE);
                    else
                        imgSelect.setVisibility(View.GONE);

                    // The position was captured at bind time; the list entry is located by the
                    // item itself.
                    int currentIndex = mDatasetFiltered.indexOf(item);
                    if(currentIndex >= 0)
                        mDatasetFiltered.set(currentIndex,item);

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
                // An empty query restores the full list. Otherwise a case-insensitive substring
                // match on code, then on name, adds each product at most once.
                String charString = charSequence.toString();
                List<JsonProductObject> result;
                if (charString.isEmpty()) {
                    result = mDataset;
                } else {
                    List<JsonProductObject> filteredList = new ArrayList<>();
                    for (JsonProductObject row : mDataset) {

                        if (row.code.toLowerCase().contains(charString.toLowerCase()) ) {
                            filteredList.add(row);
                        }
                        else if (row.name.toLowerCase().contains(charString.toLowerCase())) {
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
                // Results without a list become an empty list, so getItemCount never reads a null
                // list.
                if(filterResults!=null && filterResults.values!=null) {
                    mDatasetFiltered = (List<JsonProductObject>) filterResults.values;
                    notifyDataSetChanged();
                } else {
                    mDatasetFiltered = new ArrayList<>();
                    notifyDataSetChanged();
                }
            }
        };
    }

    /**
     * Collects from mDataset, so products selected earlier stay in the result even while a query
     * hides them.
     */
    public List<JsonProductObject> getSelectItems() {
        List<JsonProductObject> selectedItems = new ArrayList<>();
        for (JsonProductObject row : mDataset) {
            if (row.isSelected)
                selectedItems.add(row);
        }

        return selectedItems;
    }


    /**
     * Returns the filtered list itself, so indexes match on-screen positions.
     */
    public List<JsonProductObject> getItems() {
        return mDatasetFiltered;
    }
}
