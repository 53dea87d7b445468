/*
 * Shows the source items of a bulk break job as numbered rows with serial number, quantity and
 * unit, and lets the list be narrowed by serial number. RecyclerView inflates holders in
 * onCreateViewHolder and fills them in onBindViewHolder, both reading mDatasetFiltered, as do
 * getItemCount and getItems. The Filter from getFilter searches the untouched mDataset and
 * publishResults replaces mDatasetFiltered and redraws, so searches never shrink the source. A row
 * click passes the item and its row index at bind time to the listener.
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
import rms.printdaily.com.recipeapp.object.JsonBulkBreakJobSourceItemObject;

public class BulkBreakJobSourceItemListAdapter extends RecyclerView.Adapter<BulkBreakJobSourceItemListAdapter.ViewHolder> implements Filterable {

    // Provide a reference to the views for each data item
    // Complex data items may need more than one view per item, and
    // you provide access to all the views for a data item in a view holder
    public  class ViewHolder extends RecyclerView.ViewHolder {

        public final RelativeLayout container;
        public final TextView lblRowNo;
        public final TextView lblWeight;
        public final TextView lblUom;
        public final TextView lblSerialNo;

        public ViewHolder(View v) {
            super(v);
            container = v.findViewById(R.id.container);
            lblRowNo = (TextView) v.findViewById(R.id.lbl_row_no);
            lblSerialNo = (TextView) v.findViewById(R.id.lbl_serial_no);
            lblWeight = (TextView) v.findViewById(R.id.lbl_weight);
            lblUom = (TextView) v.findViewById(R.id.lbl_uom);
        }

        /**
         * Position is fixed when the row is bound, so it refers to mDatasetFiltered as it stood
         * then, not to the caller's full list.
         */
        public void bind(final JsonBulkBreakJobSourceItemObject item, final int position, final OnItemClickListener listener) {
            itemView.setOnClickListener(v -> listener.onItemClick(item, position));
        }
    }

    public interface OnItemClickListener {
        void onItemClick(JsonBulkBreakJobSourceItemObject item, int position);
    }

    /**
     * mDataset is the full source the filter always searches. mDatasetFiltered is what every
     * adapter method shows and is swapped out on each filter pass.
     */
    private List<JsonBulkBreakJobSourceItemObject> mDataset;
    private List<JsonBulkBreakJobSourceItemObject> mDatasetFiltered;
    private Context mContext;
    private BulkBreakJobSourceItemListAdapter.OnItemClickListener mListener;

    // Provide a suitable constructor (depends on the kind of dataset)
    public BulkBreakJobSourceItemListAdapter(List<JsonBulkBreakJobSourceItemObject> myDataset, Context context, BulkBreakJobSourceItemListAdapter.OnItemClickListener listener) {
        mContext = context;
        mListener = listener;
        mDataset = myDataset;
        // Both fields begin as one shared list object, so edits the caller makes to it appear in
        // the adapter until a filter installs a different list.
        mDatasetFiltered = myDataset;
    }

    // Create new views (invoked by the layout manager)
    @Override
    public BulkBreakJobSourceItemListAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.rv_digital_scale_item_with_serialno, parent, false);

        BulkBreakJobSourceItemListAdapter.ViewHolder vh = new BulkBreakJobSourceItemListAdapter.ViewHolder(v);
        return vh;
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(BulkBreakJobSourceItemListAdapter.ViewHolder holder, int position) {

        JsonBulkBreakJobSourceItemObject product = mDatasetFiltered.get(position);

        // The number comes from the shown position, so the first visible row is "1)" regardless of
        // where it sits in the full list.
        holder.lblRowNo.setText((position + 1) + ")");
        // HelperNumber.Formatter is given "#,##0.###", which in DecimalFormat notation means
        // grouped thousands and up to three decimals.
        holder.lblWeight.setText((HelperNumber.Formatter(product.quantity, "#,##0.###")));
        // The serial number shown here is the same field the filter searches on.
        holder.lblSerialNo.setText(product.serialNo);
        holder.lblUom.setText(product.uomName);

        // Attach listener for item click
        holder.bind(product, position, mListener);
    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        return mDatasetFiltered.size();
    }

    @Override
    public Filter getFilter() {
        // Android's Filter calls performFiltering off the UI thread and publishResults on it,
        // which is why only publishResults writes mDatasetFiltered and notifies.
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {
                String search = charSequence.toString();
                List<JsonBulkBreakJobSourceItemObject> result;
                if (search.isEmpty()) {
                    // With no search text the source list itself is returned, so both fields point
                    // to the same list again afterward.
                    result = mDataset;
                } else {
                    List<JsonBulkBreakJobSourceItemObject> tempfilteredList = new ArrayList<JsonBulkBreakJobSourceItemObject>();
                    // The test lower-cases both strings and looks for a substring, so "ab12"
                    // matches serial "SN-AB123".
                    for (JsonBulkBreakJobSourceItemObject data : mDataset) {
                        // Match the search text against the serial no
                        if (data.serialNo.toLowerCase().contains(search.toLowerCase())) {
                            tempfilteredList.add(data);
                        }
                    }
                    result = tempfilteredList;
                }
                FilterResults filterResults = new FilterResults();
                filterResults.values = result;
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                // Missing results leave an empty list instead of the rows from the last search.
                if (filterResults != null && filterResults.values != null) {
                    mDatasetFiltered = (List<JsonBulkBreakJobSourceItemObject>) filterResults.values;
                    notifyDataSetChanged();
                } else {
                    mDatasetFiltered = new ArrayList<>();
                    notifyDataSetChanged();
                }
            }
        };
    }

    /**
     * Returns the live filtered list, the rows now shown, in shown order.
     */
    public List<JsonBulkBreakJobSourceItemObject> getItems() {
        return mDatasetFiltered;
    }
}
