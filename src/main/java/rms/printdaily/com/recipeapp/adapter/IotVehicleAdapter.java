/*
 * Lists JsonIotGatewayObject items in a RecyclerView using the vehicle row layout, showing branch
 * name, description, UID and attached sensor count for each. mDataset holds the caller's full list
 * and mDatasetFiltered the subset being shown; item count, binding and getItems all read the
 * latter. The Filter matches the query case-insensitively against description, UID and branch
 * name. publishResults replaces the shown list and rebinds every row through notifyDataSetChanged.
 * Row taps reach the constructor's listener via ViewHolder.bind, with the item and its position in
 * the shown list.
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
import rms.printdaily.com.recipeapp.object.JsonIotGatewayObject;

public class IotVehicleAdapter extends RecyclerView.Adapter<IotVehicleAdapter.ViewHolder> implements Filterable {

    private Context mContext;
    private OnItemClickListener mListener;
    private List<JsonIotGatewayObject> mDataset;
    private List<JsonIotGatewayObject> mDatasetFiltered;

    public interface OnItemClickListener {
        void onItemClick(JsonIotGatewayObject item, int pos);
    }

    public IotVehicleAdapter(List<JsonIotGatewayObject> myDataset, Context context, OnItemClickListener listener) {

        mContext = context;
        mListener = listener;
        mDataset = myDataset;
        // Both fields reference the caller's list, not a copy, so the full list is shown until a
        // filter runs.
        mDatasetFiltered = myDataset;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View vh = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_view_iotvehicle_view, parent, false);

        ViewHolder viewHolder = new ViewHolder(vh);

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

        JsonIotGatewayObject item = mDatasetFiltered.get(position);

        String uid = "UID: " + item.deviceUID;
        // An item with two sensors shows "Connected with 2 sensor(s)"; sensors must be non-null.
        String count = "Connected with " + item.sensors.size() + " sensor(s)";
        String description = item.description;
        String branch = item.branchName;

        holder.lblBranchName.setText(branch);
        holder.lblDescription.setText(description);
        holder.lblDeviceCount.setText(count);
        holder.lblDeviceUID.setText(uid);

        holder.bind(item, position, mListener);
    }

    @Override
    public int getItemCount() {

        return mDatasetFiltered.size();
    }

    @Override
    public Filter getFilter() {

        return new Filter() {
            // Checks description, then deviceUID, then branchName; the else-if chain adds an item
            // only once even when several fields contain the query. Example: "north" keeps an item
            // whose branchName is "North Depot". All three fields must be non-null, or toLowerCase
            // throws.
            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {

                String charString = charSequence.toString();
                List<JsonIotGatewayObject> result;

                if (charString.isEmpty()) {

                    // An empty query hands back mDataset itself, restoring every item.
                    result = mDataset;

                } else {

                    List<JsonIotGatewayObject> filteredList = new ArrayList<>();

                    for (JsonIotGatewayObject item : mDataset) {

                        if (item.description.toLowerCase().contains(charString.toLowerCase())) {

                            filteredList.add(item);
                        } else if (item.deviceUID.toLowerCase().contains(charString.toLowerCase())) {

                            filteredList.add(item);
                        } else if (item.branchName.toLowerCase().contains(charString.toLowerCase())) {

                            filteredList.add(item);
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

                // Missing results fall back to an empty list rather than leaving getItemCount a
                // null to read.
                if (filterResults != null && filterResults.values != null) {

                    mDatasetFiltered = (List<JsonIotGatewayObject>) filterResults.values;

                } else {

                    mDatasetFiltered = new ArrayList<>();
                }

                notifyDataSetChanged();
            }
        };
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        public final RelativeLayout container;
        public final TextView lblBranchName, lblDescription, lblDeviceUID, lblDeviceCount;

        public ViewHolder(View v) {
            super(v);

            container = v.findViewById(R.id.container);
            lblBranchName = v.findViewById(R.id.lbl_branch_name);
            lblDescription = v.findViewById(R.id.lbl_description);
            lblDeviceUID = v.findViewById(R.id.lbl_deviceuid);
            lblDeviceCount = v.findViewById(R.id.lbl_device_count);
        }

        /**
         * A fresh listener is set on each bind because the holder is reused for other items;
         * position is the index in the filtered list at bind time.
         */
        public void bind(final JsonIotGatewayObject item, final int position, final OnItemClickListener listener) {

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onItemClick(item, position);
                }
            });
        }
    }

    /**
     * Exposes the shown list directly, not a copy, so indexes from onItemClick match it.
     */
    public List<JsonIotGatewayObject> getItems() {

        return mDatasetFiltered;
    }
}
