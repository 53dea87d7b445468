/*
 * Lists assets in a RecyclerView with a text search filter. It holds a full list and a visible
 * list that start as the same object. The Filter from getFilter selects assets from the full list
 * by a case-insensitive substring match, and publishResults swaps the visible list and redraws.
 * Binding, item count and getItems use only the visible list, so positions refer to what is on
 * screen. Row taps go to the listener given at construction.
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
import rms.printdaily.com.recipeapp.object.JsonAssetObject;

public class AssetListRecyclerViewAdapter extends RecyclerView.Adapter<AssetListRecyclerViewAdapter.ViewHolder> implements Filterable {

    /**
     * Full list, searched by every filter run.
     */
    private List<JsonAssetObject> mDataset;
    /**
     * Displayed list; replaced whenever filter results are published.
     */
    private List<JsonAssetObject> mDatasetFiltered;
    private Context mContext;
    private OnItemClickListener mListener;

    public interface OnItemClickListener {
        void onItemClick(JsonAssetObject item, int position);
    }

    // Provide a suitable constructor (depends on the kind of dataset)
    public AssetListRecyclerViewAdapter(List<JsonAssetObject> myDataset, Context context, OnItemClickListener listener) {
        mContext = context;
        mListener = listener;
        mDataset = myDataset;
        // Both fields hold the same reference until the first filter publishes, so getItems first
        // returns the caller's list.
        mDatasetFiltered = myDataset;
    }


    // Create new views (invoked by the layout manager)
    @Override
    public AssetListRecyclerViewAdapter.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                             int viewType) {
        // create a new view
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.recycler_view_asset, parent, false);

        return new AssetListRecyclerViewAdapter.ViewHolder(v);
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(AssetListRecyclerViewAdapter.ViewHolder holder, int position) {

        // Index into the filtered list, not mDataset.
        JsonAssetObject ao = mDatasetFiltered.get(position);

        String code = ao.code;
        String name = ao.name;
        String type = ao.type;
        String branchName = ao.branchName;
        // The label prefix is built here rather than in the layout.
        String serialNo = "S/N: " + ao.serialNo;

        holder.lblAssetCode.setText(code);
        holder.lblAssetName.setText(name);
        // The same name is written to two labels.
        holder.lblAssetName1.setText(name);
        holder.lblAssetType.setText(type);
        holder.lblSerialNo.setText(serialNo);
        holder.lblBranchName.setText(branchName);

        // Rebinds the click listener so the recycled holder reports this asset.
        holder.bind(ao, position, mListener);
    }

    @Override
    public int getItemCount() {
        return mDatasetFiltered.size();
    }

    @Override
    public Filter getFilter() {
        // Android runs performFiltering off the main thread and publishResults on it. This Filter
        // reads mDataset and writes mDatasetFiltered.
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {
                String searchString = charSequence.toString();
                List<JsonAssetObject> result;
                // An empty query shows the full list again, by reference.
                if (searchString.isEmpty()) {
                    result = mDataset;
                } else {
                    List<JsonAssetObject> filteredList = new ArrayList<>();
                    // An asset is kept when code, name, serialNo, purchaseOrderNo or invoiceNo
                    // contains the query, ignoring case, and mDataset order is kept. For example,
                    // query "po-7" matches purchaseOrderNo "PO-77". Of these fields, only code,
                    // name and serialNo appear in the row.
                    for (JsonAssetObject ao : mDataset) {

                        // Null fields are matched as empty strings
                        if ((ao.code == null ? "" : ao.code).toLowerCase().contains(searchString.toLowerCase()) ||
                                (ao.name == null ? "" : ao.name).toLowerCase().contains(searchString.toLowerCase()) ||
                                (ao.serialNo == null ? "" : ao.serialNo).toLowerCase().contains(searchString.toLowerCase()) ||
                                (ao.purchaseOrderNo == null ? "" : ao.purchaseOrderNo).toLowerCase().contains(searchString.toLowerCase()) ||
                                (ao.invoiceNo == null ? "" : ao.invoiceNo).toLowerCase().contains(searchString.toLowerCase())) {
                            filteredList.add(ao);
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
                // Null results clear the view to an empty list; otherwise the published list
                // becomes the visible one.
                if ((filterResults != null) && (filterResults.values != null)) {
                    mDatasetFiltered = (List<JsonAssetObject>) filterResults.values;
                    notifyDataSetChanged();
                } else {
                    mDatasetFiltered = new ArrayList<>();
                    notifyDataSetChanged();
                }
            }
        };
    }

    /**
     * Returns the visible list, so an index here matches the adapter position.
     */
    public List<JsonAssetObject> getItems() {
        return mDatasetFiltered;
    }

    // Provide a reference to the views for each data item
    // Complex data items may need more than one view per item, and
    // you provide access to all the views for a data item in a view holder
    public class ViewHolder extends RecyclerView.ViewHolder {
        public final RelativeLayout container;
        public final TextView lblAssetCode;
        public final TextView lblAssetName;
        public final TextView lblAssetName1;
        public final TextView lblAssetType;
        public final TextView lblSerialNo;
        public final TextView lblBranchName;

        public ViewHolder(View v) {
            super(v);

            container = v.findViewById(R.id.container);
            lblAssetCode = v.findViewById(R.id.label_asset_code);
            lblAssetName = v.findViewById(R.id.label_asset_name);
            // Second label, filled with the same name as lblAssetName.
            lblAssetName1 = v.findViewById(R.id.label_asset_name1);
            lblAssetType = v.findViewById(R.id.label_asset_type);
            lblSerialNo = v.findViewById(R.id.label_serial_no);
            lblBranchName = v.findViewById(R.id.label_branch);

        }

        /**
         * Replaces the row's click listener; the position is captured at bind time.
         */
        public void bind(final JsonAssetObject item, final int position, final OnItemClickListener listener) {
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onItemClick(item, position);
                }
            });
        }
    }
}
