/*
 * Shows each job sorter as a row with its sorter number, box weight with unit, and a panel of
 * large serial-number labels for the items it holds, with filtering by sorter number.
 * onBindViewHolder rebuilds that panel from the item list on every bind, colours taken serials
 * light gray and others blue, and paints the panel green when the sorter is all taken. Rows react
 * only to a double tap: a touch listener feeds a GestureDetector that calls the click listener.
 * Filtering swaps mDatasetFiltered, which binding and item count read, while getSelectIds reads
 * the full list.
 */
package rms.printdaily.com.recipeapp.adapter;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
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
import rms.printdaily.com.recipeapp.object.JsonCombiWeigherJobItemObject;
import rms.printdaily.com.recipeapp.object.JsonCombiWeigherJobSorterObject;

public class CombiWeigherSorterViewAdapter extends RecyclerView.Adapter<CombiWeigherSorterViewAdapter.ViewHolder>
        implements Filterable {

    /**
     * Both start as the same list; only the filter reassigns mDatasetFiltered.
     */
    private List<JsonCombiWeigherJobSorterObject> mDataset, mDatasetFiltered;
    private Context mContext;
    private OnItemClickListener mListener;

    public interface OnItemClickListener {
        void onItemClick(JsonCombiWeigherJobSorterObject item, int position);
    }


    public class ViewHolder extends RecyclerView.ViewHolder {
        public final RelativeLayout container;
        public final LinearLayout pnlBoxItem;
        public final TextView lblSorterNo, lblTotalNettWeight;

        public ViewHolder(View v) {
            super(v);
            container = (RelativeLayout) v.findViewById(R.id.container);
            pnlBoxItem = v.findViewById(R.id.pnl_boxitem);
            lblSorterNo = (TextView) v.findViewById(R.id.lbl_sorter_no);
            lblTotalNettWeight = (TextView) v.findViewById(R.id.lbl_total_nett_weight);
        }

        /**
         * Each bind installs a new touch listener with its own GestureDetector, so a recycled row
         * reports the item and position it was last bound to. onTouch returns true for every
         * event, which consumes all touches on the row, and a single tap does nothing.
         */
        public void bind(final JsonCombiWeigherJobSorterObject item, final int position, final OnItemClickListener listener) {
            itemView.setOnTouchListener(new View.OnTouchListener() {
                private GestureDetector gestureDetector = new GestureDetector(mContext, new GestureDetector.SimpleOnGestureListener() {
                    @Override
                    public boolean onSingleTapConfirmed(MotionEvent event) {
                        return false;
                    }

                    @Override
                    public boolean onDoubleTap(MotionEvent event) {
                        listener.onItemClick(item, position);
                        return super.onDoubleTap(event);
                    }
                });

                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    gestureDetector.onTouchEvent(event);
                    return true;
                }
            });
        }
    }

    public CombiWeigherSorterViewAdapter(List<JsonCombiWeigherJobSorterObject> myDataset, Context context, OnItemClickListener listener) {
        mContext = context;
        mListener = listener;
        mDataset = myDataset;
        mDatasetFiltered = myDataset;
    }

    @Override
    public CombiWeigherSorterViewAdapter.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                                       int viewType) {
        // create a new view
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.rv_combiweigher_sorterview, parent, false);

        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final JsonCombiWeigherJobSorterObject data = mDatasetFiltered.get(position);

        holder.lblSorterNo.setText(data.sorterNo);
        // Three decimals with grouping, then each sorter's own unit name, so rows in one list can
        // show different units.
        holder.lblTotalNettWeight.setText(HelperNumber.Formatter(Double.valueOf(data.boxWeight),"#,##0.000") + " " + data.uomName);

        // The transparent branch resets recycled holders that were green for an earlier sorter.
        if (data.isAllTaken) {
            holder.pnlBoxItem.setBackgroundColor(Color.GREEN);
        } else {
            holder.pnlBoxItem.setBackgroundColor(Color.TRANSPARENT);
        }

        //Draw queue items using textviews
        holder.pnlBoxItem.removeAllViews();
        for (JsonCombiWeigherJobItemObject item : data.items)
        {
            // Each label wraps its text and is centred in the panel, with a fixed text size of
            // 40sp.
            LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            param.gravity = Gravity.CENTER;

            TextView t = new TextView(mContext);
            t.setLayoutParams(param); // set your linear layout param to textview
            t.setTextSize(TypedValue.COMPLEX_UNIT_SP, 40);
            t.setText(item.serialNo); // set text
            // Taken items turn light gray and the rest stay blue.
            if (item.isTaken) {
                t.setTextColor(Color.LTGRAY);
            } else {
                t.setTextColor(Color.BLUE);
            }
            holder.pnlBoxItem.addView(t);
        }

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
                // An empty query restores the full list itself; otherwise rows are kept by
                // case-insensitive substring match on sorterNo.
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
     * Collects ids of selected sorters from the full list in order, whatever the current filter.
     * This adapter only reads isSelected, so the result depends on selection set elsewhere on the
     * same objects.
     */
    public List<String> getSelectIds() {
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
