/*
 * Shows a selectable list of job sorters, each row holding its sorter number and a tick image that
 * is visible while the sorter is selected, with filtering by sorter number. Tapping a row flips
 * the item's isSelected, updates the tick at once, writes the item back into the full list and
 * then calls the listener. The filter's result replaces mDatasetFiltered, which binding and item
 * count read. getSelectSorterIds reads the full list, so selections made on rows later hidden by a
 * filter are still returned.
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
import rms.printdaily.com.recipeapp.object.JsonCombiWeigherJobSorterObject;

public class CombiWeigherSorterListAdapter extends RecyclerView.Adapter<CombiWeigherSorterListAdapter.ViewHolder>
        implements Filterable {

    /**
     * Both start as the same list; the filter only reassigns mDatasetFiltered, while selection
     * state lives on the shared item objects.
     */
    private List<JsonCombiWeigherJobSorterObject> mDataset, mDatasetFiltered;
    private Context mContext;
    private OnItemClickListener mListener;

    public interface OnItemClickListener {
        void onItemClick(JsonCombiWeigherJobSorterObject item, int position);
    }


    public class ViewHolder extends RecyclerView.ViewHolder {
        public final RelativeLayout container;
        public final TextView lblSorterNo;
        public final ImageView imgSelect;

        public ViewHolder(View v) {
            super(v);
            container = (RelativeLayout) v.findViewById(R.id.container);
            lblSorterNo = (TextView) v.findViewById(R.id.lbl_sorter_no);
            imgSelect = (ImageView) v.findViewById(R.id.img_select);
        }

        /**
         * The flip happens before the listener runs, so the callback sees the item's new selection
         * state.
         */
        public void bind(final JsonCombiWeigherJobSorterObject item, final int position, final OnItemClickListener listener) {
            itemView.setOnClickListener(v -> {
                item.setSelected(!item.isSelected);

                if (item.isSelected) {
                    imgSelect.setVisibility(View.VISIBLE);
                } else {
                    imgSelect.setVisibility(View.GONE);
                }

                // position refers to the filtered list, so look the item up in the full list
                int index = mDataset.indexOf(item);
                // An index of -1 means the item is not in the full list, and the write-back is
                // skipped.
                if (index >= 0) {
                    mDataset.set(index, item);
                }

                listener.onItemClick(item, position);
            });
        }
    }

    public CombiWeigherSorterListAdapter(List<JsonCombiWeigherJobSorterObject> myDataset, Context context, OnItemClickListener listener) {
        mContext = context;
        mListener = listener;
        mDataset = myDataset;
        mDatasetFiltered = myDataset;
    }

    @Override
    public CombiWeigherSorterListAdapter.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                                       int viewType) {
        // create a new view
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.rv_combiweigher_sorter, parent, false);

        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final JsonCombiWeigherJobSorterObject data = mDatasetFiltered.get(position);

        holder.lblSorterNo.setText(data.sorterNo);
        // Visibility is set on every bind so a recycled holder does not keep the tick from an
        // earlier row.
        holder.imgSelect.setVisibility(data.isSelected ? View.VISIBLE : View.GONE);

        holder.bind(data, position, mListener);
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
                List<JsonCombiWeigherJobSorterObject> result;
                // An empty query restores the full list itself, not a copy.
                if (charString.isEmpty()) {
                    result = mDataset;
                } else {
                    List<JsonCombiWeigherJobSorterObject> filteredList = new ArrayList<>();
                    for (JsonCombiWeigherJobSorterObject row : mDataset) {
                        // Filter by sorter number
                        if (row.sorterNo.toLowerCase().contains(charString.toLowerCase())) {
                            filteredList.add(row);
                        }
                    }

                    result = filteredList;
                }

                FilterResults filterResults = new FilterResults();
                filterResults.values = result;

                return filterResults;
            }

            protected void publishResults(CharSequence charSequence, FilterResults filterResults)
            {
                // A missing result leaves an empty shown list.
                if( filterResults == null || filterResults.values == null) {
                    mDatasetFiltered = new ArrayList<>();
                    notifyDataSetChanged();
                } else {
                    mDatasetFiltered = (List<JsonCombiWeigherJobSorterObject>) filterResults.values;
                    notifyDataSetChanged();
                }
            }
        };
    }

    /**
     * Ids come in full-list order for every selected sorter, whatever the current filter; with
     * none selected the list is empty.
     */
    public List<String> getSelectSorterIds() {
        List<String> itemIds = new ArrayList<>();

        for (JsonCombiWeigherJobSorterObject data : mDataset) {
            if (data.isSelected) {
                itemIds.add(data.id);
            }
        }

        return itemIds;
    }

    /**
     * Returns the shown list itself, not a copy.
     */
    public List<JsonCombiWeigherJobSorterObject> getItems() {
        return mDatasetFiltered;
    }
}
