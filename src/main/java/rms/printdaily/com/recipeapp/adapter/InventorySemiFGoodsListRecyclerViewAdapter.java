/*
 * Lists inventory records in RecyclerView rows built from the recycler_view_inventory_list layout,
 * showing code, description, branch, warehouse, a primary quantity and unit, and an optional
 * second quantity panel. A row tap calls ViewHolder.bind, which hands the record and position to
 * the hosting context if it implements OnItemClickListener. Searching swaps the displayed mDataset
 * for the rows whose code or description contains the query. Matching always runs over
 * mDatasetFiltered, a copy made at construction, so an empty query restores the full list.
 */
package rms.printdaily.com.recipeapp.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import rms.printdaily.com.recipeapp.R;
import rms.printdaily.com.recipeapp.helper.HelperNumber;
import rms.printdaily.com.recipeapp.helper.HelperString;
import rms.printdaily.com.recipeapp.object.JsonInventory;

public class InventorySemiFGoodsListRecyclerViewAdapter extends RecyclerView.Adapter<InventorySemiFGoodsListRecyclerViewAdapter.ViewHolder> implements Filterable {
    /**
     * The list rows are drawn from; the filter's publishResults replaces it with each new result.
     */
    private List<JsonInventory> mDataset;
    /**
     * Fixed copy of the starting rows that searches read from.
     */
    private List<JsonInventory> mDatasetFiltered;
    private Context mContext;
    private OnItemClickListener mListener;

    // Provide a suitable constructor (depends on the kind of dataset)
    public InventorySemiFGoodsListRecyclerViewAdapter(Context context, List<JsonInventory> myDataset) {
        mContext = context;
        mDataset = myDataset;
        // Taking a copy keeps every row searchable after mDataset has been narrowed, and hides
        // later changes to the caller's list from searches.
        mDatasetFiltered = new ArrayList<>(myDataset);
    }

    // Create new views (invoked by the layout manager)
    @Override
    public InventorySemiFGoodsListRecyclerViewAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.recycler_view_inventory_list, parent, false);
        return new ViewHolder(view);
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {

        // Get element from your dataset at this position
        // - replace the contents of the view with that element
        final JsonInventory good = mDataset.get(position);

        // Computed up front even for rows whose quantity ends up blank.
        String qty = HelperNumber.Formatter(good.quantity, "#,##0.###");

        // Null code or description becomes empty text rather than being skipped, so recycled
        // holders are always overwritten.
        if (good.code != null)
            holder.lblCode.setText(good.code.toUpperCase());
        else
            holder.lblCode.setText("");

        if (good.description != null)
            holder.lblDescription.setText(good.description.toUpperCase());
        else
            holder.lblDescription.setText("");

        // Branch
        if (good.branchName != null) {
            holder.LblBranch.setText(good.branchName);
            holder.LblBranch.setVisibility(View.VISIBLE);
        } else {
            // Only null hides the branch label; an empty name keeps it visible but blank.
            holder.LblBranch.setVisibility(View.GONE);
        }

        // Warehouse
        if (good.storageName != null) {
            holder.lblWarehouse.setText(good.storageName);
            holder.lblWarehouse.setVisibility(View.VISIBLE);
        } else {
            holder.lblWarehouse.setVisibility(View.GONE);
        }

        // UOM Qty
        if (good.storageName == null && good.branchName == null) {
            holder.lblUom.setText("-");
            holder.lblQuantity.setText("");
        } else if (good.uom == null) {
            holder.lblUom.setText("-");
            holder.lblQuantity.setText("");
        } else {
            holder.lblUom.setText(good.uom);
            holder.lblQuantity.setText(qty);
        }


        // The second quantity panel is only shown when uom2 has text and is set back to GONE
        // otherwise.
        if (!HelperString.IsNullOrEmpty(good.uom2)) {

            // Formatted only on the path where the second panel becomes visible.
            String qty2 = HelperNumber.Formatter(good.quantity2, "#,##0.###");
            holder.pnlQty2.setVisibility(View.VISIBLE);
            holder.lblQuantity2.setText(qty2);
            holder.lblUom2.setText(good.uom2);
        } else {
            holder.pnlQty2.setVisibility(View.GONE);
        }

        // Set again on each bind so the lambda holds this row's record and bound position; a tap
        // reports those values.
        holder.container.setOnClickListener(v -> {
            holder.bind(good, position, mListener);
        });
    }

    @Override
    public int getItemCount() {
        // Number of displayed rows, equal to the match count while a search is active.
        return mDataset.size();
    }

    // Provide a reference to the views for each data item
    // Complex data items may need more than one view per item, and
    // you provide access to all the views for a data item in a view holder
    public class ViewHolder extends RecyclerView.ViewHolder {
        /**
         * Root view that the row's click listener is attached to.
         */
        public final LinearLayout container;
        public final TextView lblCode;
        public final TextView lblDescription;
        public final TextView LblBranch;
        public final TextView lblWarehouse;
        public final TextView lblQuantity;
        public final TextView lblUom;
        public final TextView lblQuantity2;
        public final TextView lblUom2;
        public final LinearLayout pnlQty2;
        public final CardView imgBorder;

        public ViewHolder(View v) {
            super(v);

            container = (LinearLayout) v.findViewById(R.id.container);
            pnlQty2 = (LinearLayout) v.findViewById(R.id.pnl_qty_2);
            lblCode = (TextView) v.findViewById(R.id.lbl_code);
            lblDescription = (TextView) v.findViewById(R.id.lbl_description);
            LblBranch = (TextView) v.findViewById(R.id.lbl_branch);
            lblWarehouse = (TextView) v.findViewById(R.id.lbl_warehouse);
            lblQuantity = (TextView) v.findViewById(R.id.lbl_quantity);
            lblUom = (TextView) v.findViewById(R.id.lbl_oum);

            lblQuantity2 = (TextView) v.findViewById(R.id.lbl_quantity_2);
            lblUom2 = (TextView) v.findViewById(R.id.lbl_oum_2);
            imgBorder = (CardView) v.findViewById(R.id.image_border);

        }

        /**
         * Calls onItemClick on mContext when it implements OnItemClickListener; other contexts get
         * no callback.
         */
        public void bind(final JsonInventory item, final int position, final OnItemClickListener listener) {
            if (mContext instanceof OnItemClickListener) {
                OnItemClickListener listener1 = (OnItemClickListener) mContext;
                listener1.onItemClick(item, position);
            }

        }
    }


    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {
                String charString = charSequence.toString();
                List<JsonInventory> result;
                if (charString.isEmpty()) {
                    // With no query text the snapshot itself is published, restoring every row.
                    result = mDatasetFiltered;
                } else {
                    List<JsonInventory> filteredList = new ArrayList<>();
                    // Filters the constructor snapshot, so each query is matched against the
                    // full list.
                    for (JsonInventory row : mDatasetFiltered) {
                        // match on code or description
                        if (row.code != null && row.code.toLowerCase().contains(charString.toLowerCase())) {
                            filteredList.add(row);
                        } else if (row.description != null && row.description.toLowerCase().contains(charString.toLowerCase())) {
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
            protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                if (filterResults != null && filterResults.values != null) {
                    // Executes on the main thread once background filtering is done;
                    // notifyDataSetChanged rebinds all visible rows.
                    mDataset = (List<JsonInventory>) filterResults.values;
                    notifyDataSetChanged();
                }
            }
        };
    }

    public List<JsonInventory> getItems() {
        // Returns whatever list is shown, so positions reported by a click refer to the filtered
        // list during a search.
        return mDataset;
    }

    /**
     * Lets the hosting context receive the tapped record and its bound position.
     */
    public interface OnItemClickListener {
        void onItemClick(JsonInventory item, int position);
    }
}
