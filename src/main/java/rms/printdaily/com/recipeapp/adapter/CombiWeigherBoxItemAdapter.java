/*
 * Shows the boxes of a combi weigher job, each with box number, sorter station, total net weight
 * and weight taken, and marks each box's state by icons and outline colour. The constructor copies
 * into mDatasetFiltered only the boxes allowed by the showCompleted flag, and the Filter from
 * getFilter applies that same rule before matching box numbers, so a search never brings back
 * hidden full boxes. onBindViewHolder draws each box from mDatasetFiltered and picks a style from
 * isFull and from whether every item is taken. GetFullBoxes uses that same all-taken test on the
 * full dataset to find open boxes ready to be closed.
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
import rms.printdaily.com.recipeapp.helper.HelperNumber;
import rms.printdaily.com.recipeapp.helper.HelperString;
import rms.printdaily.com.recipeapp.object.JsonCombiWeigherJobBoxObject;
import rms.printdaily.com.recipeapp.object.JsonCombiWeigherJobItemObject;

public class CombiWeigherBoxItemAdapter extends RecyclerView.Adapter<CombiWeigherBoxItemAdapter.ViewHolder> implements Filterable
{

    // Provide a reference to the views for each data item
    // Complex data items may need more than one view per item, and
    // you provide access to all the views for a data item in a view holder
    public  class ViewHolder extends RecyclerView.ViewHolder {

        public final RelativeLayout container;
        public final ImageView imgBoxSealed;
        public final ImageView imgFull;
        public final TextView lblBoxNo;
        public final TextView lblStationNo;
        public final TextView lblNetWeight;
        public final TextView lblNetWeightTaken;

        public ViewHolder(View v) {
            super(v);
            container = v.findViewById(R.id.container);
            imgBoxSealed = (ImageView) v.findViewById(R.id.img_boxfull);
            imgFull = v.findViewById(R.id.img_full);
            lblBoxNo = (TextView) v.findViewById(R.id.lbl_box_no);
            lblStationNo = (TextView) v.findViewById(R.id.lbl_station_no);
            lblNetWeight = (TextView) v.findViewById(R.id.lbl_net_weight);
            lblNetWeightTaken = (TextView) v.findViewById(R.id.lbl_net_weight_taken);
        }

        public void bind(final JsonCombiWeigherJobBoxObject item, final int position, final OnItemClickListener listener) {
            itemView.setOnClickListener(v -> listener.onItemClick(item, position));
        }
    }

    public interface  OnItemClickListener {
        void onItemClick(JsonCombiWeigherJobBoxObject item, int position);
    }

    private List<JsonCombiWeigherJobBoxObject> mDataset;
    private List<JsonCombiWeigherJobBoxObject> mDatasetFiltered;
    private Context mContext;
    private OnItemClickListener mListener;

    // Provide a suitable constructor (depends on the kind of dataset)
    public CombiWeigherBoxItemAdapter(List<JsonCombiWeigherJobBoxObject> myDataset, String uomName, boolean showCompleted, Context context, OnItemClickListener listener) {
        mContext = context;
        // mUomName is declared at the bottom with an initializer of "", but field initializers run
        // before the constructor body, so this assignment is the value that stays.
        mUomName = uomName;
        mListener = listener;
        mDataset = myDataset;
        mShowCompleted = showCompleted;
        // Unlike the other adapters, the shown list is a new list built here, so it never shares
        // identity with the caller's list.
        mDatasetFiltered = new ArrayList<JsonCombiWeigherJobBoxObject>();

        // Keep open boxes, and full ones only when completed boxes are shown
        for(JsonCombiWeigherJobBoxObject bx : myDataset)
        {
            // Example: boxes A (full) and B (open) with showCompleted false keep only B. With it
            // true both are kept, in their original order.
            if (bx.isFull && mShowCompleted)
            {
                mDatasetFiltered.add(bx);
            }
            else if (!bx.isFull)
            {
                mDatasetFiltered.add(bx);
            }
        }
    }

    // Create new views (invoked by the layout manager)
    @Override
    public CombiWeigherBoxItemAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.rv_combiweigher_boxitem, parent, false);

        CombiWeigherBoxItemAdapter.ViewHolder vh = new CombiWeigherBoxItemAdapter.ViewHolder(v);
        return vh;
    }

    @Override
    public void onBindViewHolder(CombiWeigherBoxItemAdapter.ViewHolder holder, int position) {

        JsonCombiWeigherJobBoxObject box = mDatasetFiltered.get(position);

        holder.lblBoxNo.setText("BOX-"+box.boxNo);
        // A null or empty sorter number shows "-"; otherwise it is prefixed, so sorter "3" reads
        // "S3".
        holder.lblStationNo.setText(HelperString.IsNullOrEmpty(box.sorterNo)? "-" : "S"+box.sorterNo);
        // Each weight line reads as formatted weight, a space, the unit name, then the item count
        // in brackets. The second line uses the taken totals.
        holder.lblNetWeight.setText(HelperNumber.Formatter(box.totalNettWeight, "#,##0.000") + " " + mUomName + " (" + box.totalItemCount +")");
        holder.lblNetWeightTaken.setText(HelperNumber.Formatter(box.totalNettWeightTaken, "#,##0.000") + " " + mUomName + " (" + box.totalItemTakenCount +")");

        // Holders are recycled, so each branch sets the visibility of all three views and the
        // background it uses; leaving one out would carry a previous box's icons or station label
        // onto this one.
        if (box.isFull)
        {
            holder.imgBoxSealed.setVisibility(View.VISIBLE);
            holder.imgFull.setVisibility(View.VISIBLE);
            holder.lblStationNo.setVisibility(View.GONE);
            holder.container.setBackgroundResource(R.drawable.recycler_view_item_outline_green);
        }
        else
        {
            holder.lblStationNo.setVisibility(View.VISIBLE);
            holder.imgBoxSealed.setVisibility(View.GONE);
            holder.imgFull.setVisibility(View.GONE);

            // Starting from size > 0 means a box with no items is never treated as all taken.
            // Example: items taken, taken, not taken leaves false and the plain outline.
            boolean allTaken = (box.items.size() > 0);
            for(JsonCombiWeigherJobItemObject itm : box.items)
            {
                if (!itm.isTaken)
                {
                    allTaken = false;
                }
            }

            if (allTaken)
            {
                // Yellow marks an open box whose items are all taken, the same boxes GetFullBoxes
                // returns.
                holder.container.setBackgroundResource(R.drawable.recycler_view_item_outline_yellow);
            }
            else
            {
                holder.container.setBackgroundResource(R.drawable.recycler_view_item_outline);
            }
        }

        // Attach listener for item click
        holder.bind(box, position, mListener);
    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        return mDatasetFiltered.size();
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {
                String search = charSequence.toString();
                List<JsonCombiWeigherJobBoxObject> tempfilteredList = new ArrayList<JsonCombiWeigherJobBoxObject>();
                // An empty search returns every box, leaving out full boxes when completed boxes are hidden.
                if (search.isEmpty()) {
                    for (JsonCombiWeigherJobBoxObject data : mDataset) {
                        if (mShowCompleted || !data.isFull) {
                            tempfilteredList.add(data);
                        }
                    }
                } else {
                    // The showCompleted check comes first in the condition, and the box number
                    // match ignores case: "b1" matches "B12" and "B1".
                    for (JsonCombiWeigherJobBoxObject data : mDataset) {
                        // Match the search text against the box no
                        if ((mShowCompleted || !data.isFull) && data.boxNo.toLowerCase().contains(search.toLowerCase())) {
                            tempfilteredList.add(data);
                        }
                    }
                }
                FilterResults filterResults = new FilterResults();
                filterResults.values = tempfilteredList;
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                if (filterResults != null && filterResults.values != null) {
                    // The result list is always non-null from performFiltering, so this branch
                    // installs it and redraws.
                    mDatasetFiltered = (List<JsonCombiWeigherJobBoxObject>) filterResults.values;
                    notifyDataSetChanged();
                } else {
                    mDatasetFiltered = new ArrayList<>();
                    notifyDataSetChanged();
                }
            }
        };
    }

    // Boxes not yet marked full whose items have all been taken
    public List<JsonCombiWeigherJobBoxObject> GetFullBoxes()
    {
        // Scans mDataset rather than the shown list, so the result does not depend on the current
        // search or on showCompleted.
        List<JsonCombiWeigherJobBoxObject> tempfilteredList = new ArrayList<JsonCombiWeigherJobBoxObject>();
        for (JsonCombiWeigherJobBoxObject data : mDataset) {
            if (!data.isFull)
            {
                // Same rule as in onBindViewHolder: a box needs at least one item and every item
                // taken, so an open box with no items is never returned.
                boolean allTaken = (data.items.size() > 0);
                for(JsonCombiWeigherJobItemObject itm : data.items)
                {
                    if (!itm.isTaken)
                    {
                        allTaken = false;
                    }
                }

                if (allTaken)
                {
                    tempfilteredList.add(data);
                }
            }
        }
        return tempfilteredList;
    }

    /**
     * Returns the live list of boxes now shown, after the showCompleted rule and any search.
     */
    public List<JsonCombiWeigherJobBoxObject> getItems() { return mDatasetFiltered; };

    // variables
    private String mUomName = "";
    /**
     * Set only in the constructor, so changing whether completed boxes show needs a new adapter.
     */
    private boolean mShowCompleted;
}
