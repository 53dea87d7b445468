/*
 * Lists semi-finished items for picking. Each row's description is shown as the name and the code
 * beside it, both in upper case, and a text filter narrows the rows. mSpareDataset keeps the full
 * list that every search runs over. mDatasetFiltered is the list on screen and is replaced by each
 * filter result. A click on a row's container hands the item and its bind-time position to the
 * OnItemClickListener. getSelectItems gathers rows whose isSelected flag is set; that flag is read
 * here but changed elsewhere.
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
import rms.printdaily.com.recipeapp.object.JsonJobProductSemiFGObject;

public class JobProductSemiFGItemsSelectorRecyclerViewAdapter extends RecyclerView.Adapter<JobProductSemiFGItemsSelectorRecyclerViewAdapter.ViewHolder> implements Filterable{
    /**
     * The rows on screen; adapter positions, getItemCount and getItems all refer to this list.
     */
    private List<JsonJobProductSemiFGObject> mDatasetFiltered;
    /**
     * The full list from the constructor, which the filter searches so a shorter query can bring
     * rows back.
     */
    private List<JsonJobProductSemiFGObject> mSpareDataset;
    private OnItemClickListener mListener;
    private Context mContext;

    public class ViewHolder extends RecyclerView.ViewHolder {
        public final LinearLayout container;
        public final TextView lblProductName;
        public final TextView lblItemCode;
        public final ImageView imgSelect;
        public final CardView imgBorder;
        /**
         * Bound to the view whose id is lbl_item_type, which this adapter uses for the price.
         */
        public final TextView lblitemPrice;

        public ViewHolder(View v) {
            super(v);
            container = v.findViewById(R.id.container);
            lblItemCode = v.findViewById(R.id.lbl_product_code);
            lblProductName = v.findViewById(R.id.lbl_product_name);
            imgSelect = v.findViewById(R.id.img_select);
            imgBorder = v.findViewById(R.id.image_border);
            lblitemPrice = v.findViewById(R.id.lbl_item_type);
        }

        /**
         * Invoked only from the container's click handler, so the call to the listener is the
         * whole click action.
         */
        public void bind(final JsonJobProductSemiFGObject item, final int position, final OnItemClickListener listener) {
            listener.onItemClick(item, position);
        }
    }

    @NonNull
    @Override
    public JobProductSemiFGItemsSelectorRecyclerViewAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.recycler_view_production_job_item_selector, parent, false);
        ViewHolder vh = new ViewHolder(v);
        return vh;
    }

    @Override
    public void onBindViewHolder(@NonNull JobProductSemiFGItemsSelectorRecyclerViewAdapter.ViewHolder holder, int position) {
        // The description is used as the display name. A null description or code clears the
        // label.
        JsonJobProductSemiFGObject dataset = mDatasetFiltered.get(position);
        if (dataset.description != null) {
            holder.lblProductName.setText(dataset.description.toUpperCase());
        } else {
            holder.lblProductName.setText("");
        }
        if (dataset.code != null) {
            holder.lblItemCode.setText(dataset.code.toUpperCase());
        } else {
            holder.lblItemCode.setText("");
        }
        // The price is converted to text by string concatenation and the label is then hidden, so
        // nothing of it shows.
        holder.lblitemPrice.setText(dataset.posPrice + "");
        holder.lblitemPrice.setVisibility(View.GONE);

        // The click handler holds the item and position of this bind; each notifyDataSetChanged
        // after filtering rebinds the visible rows and sets a new handler.
        holder.container.setOnClickListener(v -> {
            holder.bind(dataset, position, mListener);
        });
    }

    @Override
    public Filter getFilter() {
        // Filtering runs on a worker thread, and publishResults swaps the shown list on the main
        // thread before notifying.
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                String charString = constraint.toString();
                List<JsonJobProductSemiFGObject> matched;

                // An empty query returns the full list. Otherwise each row is kept when its
                // description, or failing that its code, contains the query ignoring case.
                // Example: "fil" keeps a row described as "Filling Mix" and a row coded "FIL-2".
                if (charString.isEmpty()) {
                    matched = mSpareDataset;
                } else {
                    List<JsonJobProductSemiFGObject> filteredList = new ArrayList<>();
                    // Match against the full list so a shortened query widens the results again
                    for (JsonJobProductSemiFGObject row : mSpareDataset) {
                        // match on description or code
                        if (row.description != null && row.description.toLowerCase().contains(charString.toLowerCase()) ) {
                            filteredList.add(row);
                        } else if(row.code != null && row.code.toLowerCase().contains(charString.toLowerCase())){
                            filteredList.add(row);
                        }
                    }

                    matched = filteredList;
                }

                FilterResults filterResults = new FilterResults();
                filterResults.values = matched;
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // When no result list arrives, an empty list is shown instead, so the size check
                // in getItemCount still works.
                if(results != null && results.values != null) {
                    mDatasetFiltered = (List<JsonJobProductSemiFGObject>) results.values;
                    notifyDataSetChanged();
                } else {
                    mDatasetFiltered = new ArrayList<>();
                    notifyDataSetChanged();
                }
            }
        };
    }

    @Override
    public int getItemCount() {
        return mDatasetFiltered.size();
    }

    /**
     * The same list object fills both fields with no copy, so the shown and full lists stay one
     * object until a filter result replaces the shown one.
     */
    public JobProductSemiFGItemsSelectorRecyclerViewAdapter(Context context, List<JsonJobProductSemiFGObject> myDataset, OnItemClickListener listener) {
        mContext = context;
        mDatasetFiltered = myDataset;
        mSpareDataset = myDataset;
        mListener = listener;
    }

    /**
     * Scans only the shown rows, so a selected row hidden by the current query is not returned.
     * The result is a new list, in on-screen order.
     */
    public List<JsonJobProductSemiFGObject> getSelectItems(){
        List<JsonJobProductSemiFGObject> dataSets = new ArrayList<>();
        for(JsonJobProductSemiFGObject dataset : mDatasetFiltered){
            if(dataset.isSelected){
                dataSets.add(dataset);
            }
        }
        return dataSets;
    }

    /**
     * Gives back the shown list object, not a copy; with no query applied it is the full list.
     */
    public List<JsonJobProductSemiFGObject> getItems() {
        return mDatasetFiltered;
    }

    public interface OnItemClickListener {
        void onItemClick(JsonJobProductSemiFGObject item, int position);
    }
}
