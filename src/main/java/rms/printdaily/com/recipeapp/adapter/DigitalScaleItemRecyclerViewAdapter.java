/*
 * Shows a list of scale weight readings in a RecyclerView, each row numbered from 1 with its
 * weight and unit. Like the other adapters, it keeps a full list and a displayed list, and a
 * filter swaps the displayed one. The search here looks only at the unit name. removeItem deletes
 * from the full list and redraws every row so the row numbers close up. A tap reports the reading
 * and its position to the listener.
 */
package rms.printdaily.com.recipeapp.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import rms.printdaily.com.recipeapp.R;
import rms.printdaily.com.recipeapp.helper.HelperNumber;
import rms.printdaily.com.recipeapp.object.JsonDigitalScaleItemObject;

public class DigitalScaleItemRecyclerViewAdapter extends RecyclerView.Adapter<DigitalScaleItemRecyclerViewAdapter.ViewHolder> implements Filterable {

    private Context mContext;
    /**
     * Full list of readings; searches scan it, and removeItem deletes from it.
     */
    private List<JsonDigitalScaleItemObject> mDataset;
    /**
     * Readings currently shown; row numbers and click positions come from indexes into this list.
     */
    private List<JsonDigitalScaleItemObject> mDatasetFiltered;

    private OnItemClickListener mListener;

    public DigitalScaleItemRecyclerViewAdapter(List<JsonDigitalScaleItemObject> myDataset, Context context, OnItemClickListener listener) {
        this.mContext = context;
        this.mListener = listener;
        this.mDataset = myDataset;
        // Both fields share the caller's list until a filter publishes a different one.
        this.mDatasetFiltered = myDataset;
    }

    @Override
    public DigitalScaleItemRecyclerViewAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.rv_digital_scale_item, parent, false);
        return new DigitalScaleItemRecyclerViewAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final DigitalScaleItemRecyclerViewAdapter.ViewHolder holder, final int position) {
        final JsonDigitalScaleItemObject obj = mDatasetFiltered.get(position);

        // The number comes from the on-screen position, not from the reading, so position 0 shows
        // "1)" and rows renumber from 1 after a search or removal.
        holder.lblRowNo.setText((position + 1) + ")");
        // In DecimalFormat notation this keeps up to three decimals with thousands grouping, so
        // 1234.5678 shows as 1,234.568 and 5.0 as 5.
        holder.lblWeight.setText(HelperNumber.Formatter(obj.weight, "#,##0.###"));
        holder.lblUom.setText(obj.uomName);

        holder.bind(obj, position, mListener);
    }

    @Override
    public int getItemCount() {
        return mDatasetFiltered.size();
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                // An empty query restores the full list; otherwise a reading stays only if its
                // unit name contains the query, ignoring case. For example, "k" keeps kg rows.
                // uomName must be non-null on every reading.
                String charString = constraint.toString();
                List<JsonDigitalScaleItemObject> result;
                if (charString.isEmpty()) {
                    result = mDataset;
                } else {
                    List<JsonDigitalScaleItemObject> filteredList = new ArrayList<>();

                    for (JsonDigitalScaleItemObject object : mDataset) {
                        if (object.uomName.toLowerCase().contains(charString.toLowerCase())) {
                            filteredList.add(object);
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
                // A null result shows an empty list; in both cases every row is rebound.
                if (results != null && results.values != null) {
                    mDatasetFiltered = (List<JsonDigitalScaleItemObject>) results.values;
                } else {
                    mDatasetFiltered = new ArrayList<>();
                }

                notifyDataSetChanged();
            }
        };
    }

    /**
     * position indexes mDataset, and List.remove throws IndexOutOfBoundsException if it is out of
     * range. The removal animation is signaled first. notifyDataSetChanged then rebinds every row,
     * so the "n)" labels and the positions captured by bind shift down past the removed reading.
     */
    public void removeItem(int position) {
        mDataset.remove(position);
        notifyItemRemoved(position);
        notifyDataSetChanged();
    }

    /**
     * Returns the displayed list object itself, not a copy.
     */
    public List<JsonDigitalScaleItemObject> getItems() {
        return mDatasetFiltered;
    }

    // <editor-fold defaultstate="collapsed" desc=" RecyclerView ViewHolder ">
    public class ViewHolder extends RecyclerView.ViewHolder {
        public final RelativeLayout container;
        public final TextView lblRowNo;
        public final TextView lblWeight;
        public final TextView lblUom;

        /**
         * Finds the row's views once at creation so binds only set text.
         */
        public ViewHolder(View v) {
            super(v);
            container = v.findViewById(R.id.container);
            lblRowNo = v.findViewById(R.id.lbl_row_no);
            lblWeight = v.findViewById(R.id.lbl_weight);
            lblUom = v.findViewById(R.id.lbl_uom);
        }

        /**
         * Rebinding replaces the listener, so after a removal redraws rows, taps report the
         * updated positions.
         */
        public void bind(final JsonDigitalScaleItemObject item, final int position, final OnItemClickListener listener) {
            itemView.setOnClickListener(v -> {
                listener.onItemClick(item, position);
            });
        }
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc=" Click Handlers ">
    public interface OnItemClickListener {
        /**
         * Receives the tapped reading and its position in the displayed list, the same index
         * removeItem expects while no search is active.
         */
        void onItemClick(JsonDigitalScaleItemObject item, int position);
    }
    // </editor-fold>
}
