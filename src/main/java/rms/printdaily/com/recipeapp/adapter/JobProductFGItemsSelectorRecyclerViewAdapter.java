/*
 * Lists finished-goods items for picking, shows each name and code in upper case, and narrows the
 * shown rows with a text filter. Two fields start as the same list. mSpareDataset stays the full
 * list that the filter searches, and mDatasetFiltered is what the adapter shows; each filter
 * result replaces it. Clicking a row's container hands the item and its bind-time position to the
 * OnItemClickListener. getSelectItems collects rows whose isSelected flag is set, a flag this
 * adapter reads but never sets.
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
import rms.printdaily.com.recipeapp.object.JsonJobProductFGObject;

public class JobProductFGItemsSelectorRecyclerViewAdapter extends RecyclerView.Adapter<JobProductFGItemsSelectorRecyclerViewAdapter.ViewHolder> implements Filterable{
    /**
     * The rows now shown; every position the adapter receives indexes into this list, not the full
     * one.
     */
    private List<JsonJobProductFGObject> mDatasetFiltered;
    /**
     * The full list passed to the constructor; every filter pass searches it.
     */
    private List<JsonJobProductFGObject> mSpareDataset;
    private OnItemClickListener mListener;
    private Context mContext;

    public class ViewHolder extends RecyclerView.ViewHolder {
        public final LinearLayout container;
        public final TextView lblProductName;
        public final TextView lblItemCode;
        public final ImageView imgSelect;
        public final CardView imgBorder;
        public final TextView lblItemType;

        public ViewHolder(View v) {
            super(v);
            container = v.findViewById(R.id.container);
            lblItemCode = v.findViewById(R.id.lbl_product_code);
            lblProductName = v.findViewById(R.id.lbl_product_name);
            imgSelect = v.findViewById(R.id.img_select);
            imgBorder = v.findViewById(R.id.image_border);
            lblItemType = v.findViewById(R.id.lbl_item_type);
        }

        /**
         * Called only from the container's click handler, so calling the listener here is the
         * click action itself.
         */
        public void bind(final JsonJobProductFGObject item, final int position, final OnItemClickListener listener) {
            listener.onItemClick(item, position);
        }
    }

    @NonNull
    @Override
    public JobProductFGItemsSelectorRecyclerViewAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.recycler_view_production_job_item_selector, parent, false);
        ViewHolder vh = new ViewHolder(v);
        return vh;
    }

    @Override
    public void onBindViewHolder(@NonNull JobProductFGItemsSelectorRecyclerViewAdapter.ViewHolder holder, int position) {
        JsonJobProductFGObject dataset = mDatasetFiltered.get(position);
        // A null name or code clears the label rather than leaving a recycled row's text.
        if (dataset.name != null) {
            holder.lblProductName.setText(dataset.name.toUpperCase());
        } else {
            holder.lblProductName.setText("");
        }
        if (dataset.code != null) {
            holder.lblItemCode.setText(dataset.code.toUpperCase());
        } else {
            holder.lblItemCode.setText("");
        }
        // posPrice is written into the type label as text, but the label is then hidden, so the
        // price is never displayed.
        holder.lblItemType.setText(dataset.posPrice + "");
        holder.lblItemType.setVisibility(View.GONE);

        // The lambda captures this bind's item and position; after filtering, notifyDataSetChanged
        // rebinds the visible rows and replaces it.
        holder.container.setOnClickListener(v -> {
            holder.bind(dataset, position, mListener);
        });
    }

    @Override
    public Filter getFilter() {
        // The Filter runs performFiltering on a worker thread and publishResults on the main
        // thread, so the shown list is only swapped on the main thread.
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                String charString = constraint.toString();
                List<JsonJobProductFGObject> result;

                // An empty query brings back the full list. Otherwise a case-insensitive substring
                // match checks the name first and then the code, so a row is added at most once.
                // Example: the query "cAk" keeps a row named "Cake" and a row coded "CAK-01".
                if (charString.isEmpty()) {
                    result = mSpareDataset;
                } else {
                    List<JsonJobProductFGObject> filteredList = new ArrayList<>();
                    // Match against the full list so a shortened query widens the results again
                    for (JsonJobProductFGObject row : mSpareDataset) {
                        // match on name or code
                        if (row.name != null && row.name.toLowerCase().contains(charString.toLowerCase()) ) {
                            filteredList.add(row);
                        } else if(row.code != null && row.code.toLowerCase().contains(charString.toLowerCase())){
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
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // A null result leaves an empty list rather than null, so getItemCount can still
                // take its size.
                if(results != null && results.values != null) {
                    mDatasetFiltered = (List<JsonJobProductFGObject>) results.values;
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
     * The same list object goes into both fields without a copy, so until the first filter runs
     * the shown list and the full list are one object.
     */
    public JobProductFGItemsSelectorRecyclerViewAdapter(Context context, List<JsonJobProductFGObject> myDataset, OnItemClickListener listener) {
        mContext = context;
        mDatasetFiltered = myDataset;
        mSpareDataset = myDataset;
        mListener = listener;
    }

    /**
     * Only the shown rows are checked, so a selected row that the current filter hides is left
     * out. The result is a new list in shown order.
     */
    public List<JsonJobProductFGObject> getSelectItems(){
        List<JsonJobProductFGObject> dataSets = new ArrayList<>();
        for(JsonJobProductFGObject dataset : mDatasetFiltered){
            if(dataset.isSelected){
                dataSets.add(dataset);
            }
        }
        return dataSets;
    }

    /**
     * Returns the shown list object itself, which is the full list until a non-empty query has
     * been applied.
     */
    public List<JsonJobProductFGObject> getItems() {
        return mDatasetFiltered;
    }

    public interface OnItemClickListener {
        void onItemClick(JsonJobProductFGObject item, int position);
    }
}
