/*
 * Lists combi weigher queue items with serial, slot, sorter and net weight in a given unit name,
 * and lets the caller filter by serial number and mark items as taken out. The filter builds its
 * result from the full list mDataset, and publishResults swaps that result into mDatasetFiltered.
 * Binding, item count, getItem, getItems and hasOutstandingItems all read mDatasetFiltered.
 * getFirstItemByStationNoAndSlotNo instead searches the full list, sets isOut on the first match
 * and redraws, after which onBindViewHolder gives that row the green outline.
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
import rms.printdaily.com.recipeapp.object.JsonCombiWeigherQueueItemObject;

public class CombiWeigherQueueItemAdapter extends RecyclerView.Adapter<CombiWeigherQueueItemAdapter.ViewHolder>
        implements Filterable {

    /**
     * Both start as the same list reference; only the filter later points mDatasetFiltered at a
     * different list.
     */
    private List<JsonCombiWeigherQueueItemObject> mDataset, mDatasetFiltered;
    private Context mContext;
    /**
     * One unit name for every row, appended after each net weight.
     */
    private String mUomName;
    private OnItemClickListener mListener;

    public interface OnItemClickListener {
        void onItemClick(JsonCombiWeigherQueueItemObject item, int position);
    }


    public class ViewHolder extends RecyclerView.ViewHolder {
        public final RelativeLayout container;
        public final TextView lblSerialNo, lblSlotNo, lblStationNo, lblNetWeight;

        public ViewHolder(View v) {
            super(v);
            container = (RelativeLayout) v.findViewById(R.id.container);
            lblSerialNo = (TextView) v.findViewById(R.id.lbl_serial_no);
            lblSlotNo = (TextView) v.findViewById(R.id.lbl_slot_no);
            lblStationNo = (TextView) v.findViewById(R.id.lbl_station_no);
            lblNetWeight = (TextView) v.findViewById(R.id.lbl_net_weight);
        }

        public void bind(final JsonCombiWeigherQueueItemObject item, final int position, final OnItemClickListener listener) {
            itemView.setOnClickListener(v -> listener.onItemClick(item, position));
        }
    }

    public CombiWeigherQueueItemAdapter(List<JsonCombiWeigherQueueItemObject> myDataset, String uomName, Context context, OnItemClickListener listener) {
        mContext = context;
        mUomName = uomName;
        mListener = listener;
        mDataset = myDataset;
        mDatasetFiltered = myDataset;
    }

    @Override
    public CombiWeigherQueueItemAdapter.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                             int viewType) {
        // create a new view
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.rv_combiweigher_queueitem, parent, false);

        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final JsonCombiWeigherQueueItemObject data = mDatasetFiltered.get(position);

        holder.lblSerialNo.setText(data.serialNo);
        holder.lblSlotNo.setText(data.slotNo);
        // A sorter that is null or an empty string is shown as "-".
        holder.lblStationNo.setText(data.sorterNo == null || data.sorterNo.equals("")?"-":data.sorterNo);
        // The weight uses the three-decimal pattern "#,##0.000" followed by a space and the unit
        // name.
        holder.lblNetWeight.setText(HelperNumber.Formatter(Double.valueOf(data.nettWeight), "#,##0.000") + " " +mUomName);

        // The else branch is needed because holders are reused, and a row bound after an out row
        // would otherwise keep the green outline.
        if (data.isOut)
        {
            holder.container.setBackgroundResource(R.drawable.recycler_view_item_outline_green);
        }
        else
        {
            holder.container.setBackgroundResource(R.drawable.recycler_view_item_outline);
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
                List<JsonCombiWeigherQueueItemObject> filtered;
                // An empty query restores the full list itself, not a copy, so later changes to
                // mDataset show up without filtering again.
                if (charString.isEmpty()) {
                    filtered = mDataset;
                } else {
                    List<JsonCombiWeigherQueueItemObject> filteredList = new ArrayList<>();
                    for (JsonCombiWeigherQueueItemObject row : mDataset) {
                        // Filter by serial number
                        if (row.serialNo.toLowerCase().contains(charString.toLowerCase())) {
                            filteredList.add(row);
                        }
                    }

                    filtered = filteredList;
                }

                FilterResults filterResults = new FilterResults();
                filterResults.values = filtered;

                return filterResults;
            }

            protected void publishResults(CharSequence charSequence, FilterResults filterResults)
            {
                // A missing result leaves an empty shown list instead of keeping the old one.
                if( filterResults == null || filterResults.values == null) {
                    mDatasetFiltered = new ArrayList<>();
                    notifyDataSetChanged();
                } else {
                    mDatasetFiltered = (List<JsonCombiWeigherQueueItemObject>) filterResults.values;
                    notifyDataSetChanged();
                }
            }
        };
    }

    public JsonCombiWeigherQueueItemObject getItem(int offset)
    {
        // Returns null only when the shown list is empty; otherwise offset is passed straight to
        // get on the shown list.
        if (mDatasetFiltered.size() > 0) {
            return mDatasetFiltered.get(offset);
        }

        return null;
    }

    /**
     * Both values are compared as strings: sorterNo must equal "S" followed by the number and
     * slotNo must equal the number's decimal text, so (3, 12) matches sorterNo "S3" and slotNo
     * "12". Only the first match in the full list is marked out, whatever the current filter, and
     * null is returned when nothing matches.
     */
    public JsonCombiWeigherQueueItemObject getFirstItemByStationNoAndSlotNo(int sorterNo, int slotNo)
    {
        for (int i = 0; i < mDataset.size(); i++) {
            JsonCombiWeigherQueueItemObject row = mDataset.get(i);
            if (row.sorterNo != null && row.sorterNo.equals("S" + sorterNo) && row.slotNo.equals("" + slotNo)) {
                row.isOut = true;
                mDataset.set(i, row);
                notifyDataSetChanged();
                return row;
            }
        }
        for (JsonCombiWeigherQueueItemObject row : mDataset) {

        }

        return null;
    }

    public List<JsonCombiWeigherQueueItemObject> getItems() {
        return mDatasetFiltered;
    }

    /**
     * True as soon as any shown row has a non-null sorterId; an empty shown list gives false.
     */
    public boolean hasOutstandingItems() {
        for (JsonCombiWeigherQueueItemObject row : mDatasetFiltered) {
            if (row.sorterId != null) {
                return true;
            }
        }

        return false;
    }
}
