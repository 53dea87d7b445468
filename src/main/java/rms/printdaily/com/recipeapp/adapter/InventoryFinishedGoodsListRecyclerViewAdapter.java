/*
 * Lists inventory entries as cards showing code, name, branch, storage and one or two quantities
 * with units, and narrows them with a text query. Two lists are kept. mDatasetFiltered is a copy
 * of the full list taken in the constructor and is the source every search scans. mDataset is what
 * gets bound and counted. The Filter from getFilter builds a matching subset, and publishResults
 * swaps it into mDataset before a full refresh. A tap on a card goes through ViewHolder.bind,
 * which forwards the item to the Context when it implements OnItemClickListener.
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

public class InventoryFinishedGoodsListRecyclerViewAdapter extends RecyclerView.Adapter<InventoryFinishedGoodsListRecyclerViewAdapter.ViewHolder>
        implements Filterable {

    /**
     * private field
     */
    private Context mContext;
    /**
     * Rows currently shown. Each published filter result replaces this list, so it holds only the
     * visible subset.
     */
    private List<JsonInventory> mDataset;
    /**
     * Copy of the list given to the constructor. Searches read it without changing it, so clearing
     * the query brings back every row.
     */
    private List<JsonInventory> mDatasetFiltered;
    private OnItemClickListener mListener;


    /**
     * view holder class
     */
    public class ViewHolder extends RecyclerView.ViewHolder {

        public final LinearLayout container, pnlQty2;
        public final TextView lblCode, lblDescription, LblBranch, lblWarehouse, lblQuantity, lblUom, lblQuantity2, lblUom2;
        public final CardView imgBorder;

        public ViewHolder(View v) {
            super(v);
            container = v.findViewById(R.id.container);
            pnlQty2 = v.findViewById(R.id.pnl_qty_2);
            lblCode = v.findViewById(R.id.lbl_code);
            lblDescription = v.findViewById(R.id.lbl_description);
            LblBranch = v.findViewById(R.id.lbl_branch);
            lblWarehouse = v.findViewById(R.id.lbl_warehouse);
            lblQuantity = v.findViewById(R.id.lbl_quantity);
            lblUom = v.findViewById(R.id.lbl_oum);
            lblQuantity2 = v.findViewById(R.id.lbl_quantity_2);
            lblUom2 = v.findViewById(R.id.lbl_oum_2);
            imgBorder = v.findViewById(R.id.image_border);
        }

        /**
         * Reports the tap to the Context passed to the constructor when that Context implements
         * OnItemClickListener; otherwise the tap has no effect.
         */
        public void bind(final JsonInventory item, final int position, final OnItemClickListener listener) {
            if (mContext instanceof OnItemClickListener) {
                ((OnItemClickListener) mContext).onItemClick(item, position);
            }
        }
    }

    /**
     * interface
     */
    public interface OnItemClickListener {
        public void onItemClick(JsonInventory item, int position);
    }

    /**
     * recyclerview methods
     */
    @Override
    public InventoryFinishedGoodsListRecyclerViewAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.recycler_view_inventory_list, parent, false);
        InventoryFinishedGoodsListRecyclerViewAdapter.ViewHolder vh = new InventoryFinishedGoodsListRecyclerViewAdapter.ViewHolder(v);
        return vh;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        final JsonInventory item = mDataset.get(position);

        // The first quantity is formatted with grouping and up to three decimals. It is shown only
        // when the row has a unit and also a branch or storage.
        String sQty1 = HelperNumber.Formatter(Double.valueOf(item.quantity), "#,##0.###");
        if (item.code != null)
            holder.lblCode.setText(item.code.toUpperCase());
        else
            holder.lblCode.setText("");
        if (item.name != null)
            holder.lblDescription.setText(item.name.toUpperCase());
        else
            holder.lblDescription.setText("");

        // Branch and storage labels are shown only when a value exists and are hidden with GONE
        // otherwise, so a recycled card never keeps a previous row's text visible.
        if (item.branchName != null) {
            holder.LblBranch.setText(item.branchName);
            holder.LblBranch.setVisibility(View.VISIBLE);
        } else {
            holder.LblBranch.setVisibility(View.GONE);
        }

        if (item.storageName != null) {
            holder.lblWarehouse.setText(item.storageName);
            holder.lblWarehouse.setVisibility(View.VISIBLE);
        } else {
            holder.lblWarehouse.setVisibility(View.GONE);
        }

        // && binds tighter than ||, so this reads as (no storage and no branch) or no uom.
        // Otherwise the unit and quantity are shown.
        if (item.storageName == null && item.branchName == null || item.uom == null) {
            // With branch and storage both null and uom "KG", the card shows "-" and no quantity.
            // With a branch set but uom null, it shows the same.
            holder.lblUom.setText("-");
            holder.lblQuantity.setText("");
        } else {
            holder.lblUom.setText(item.uom);
            holder.lblQuantity.setText(sQty1);
        }

        // The second quantity panel appears only when HelperString.IsNullOrEmpty is false for
        // uom2, and quantity2 is formatted only in that case. Otherwise the panel is hidden.
        if (!HelperString.IsNullOrEmpty(item.uom2)) {
            String sQty2 = HelperNumber.Formatter(Double.valueOf(item.quantity2), "#,##0.###");
            holder.pnlQty2.setVisibility(View.VISIBLE);
            holder.lblQuantity2.setText(sQty2);
            holder.lblUom2.setText(item.uom2);
        } else {
            holder.pnlQty2.setVisibility(View.GONE);
        }


        // The listener is set on the inner container at every bind, capturing this item and
        // position.
        holder.container.setOnClickListener(view -> {
            holder.bind(item, position, mListener);
        });
    }

    @Override
    public int getItemCount() {
        return mDataset.size();
    }


    /**
     * constructor
     */
    public InventoryFinishedGoodsListRecyclerViewAdapter(Context context, List<JsonInventory> myDataset) {
        mContext = context;
        mDataset = myDataset;
        mDatasetFiltered = new ArrayList<JsonInventory>(myDataset);
    }


    /**
     * interface implementation
     */
    @Override
    public Filter getFilter() {
        // A new Filter is built on each call. The Filter class runs performFiltering off the main
        // thread and publishResults on it, and both read this adapter's fields.
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {
                String charString = charSequence.toString();
                List<JsonInventory> results;
                // An empty query returns the full copy itself, so after publishing, mDataset
                // refers to that same list object.
                if (charString.isEmpty()) {
                    results = mDatasetFiltered;
                } else {
                    // Example: the query "sug" keeps a row coded "SUG-1" and a row named "Brown
                    // Sugar", and drops a row coded "FLR-2" named "Flour".
                    List<JsonInventory> filteredList = new ArrayList<>();
                    // match against the full list, matching on code or name
                    for (JsonInventory row : mDatasetFiltered) {
                        // The match is a case-insensitive substring on code, then on name, and
                        // each row is added at most once. A null code or name never matches.
                        if (row.code != null && row.code.toLowerCase().contains(charString.toLowerCase())) {
                            filteredList.add(row);
                        } else if (row.name != null && row.name.toLowerCase().contains(charString.toLowerCase())) {
                            filteredList.add(row);
                        }
                    }
                    results = filteredList;
                }

                FilterResults filterResults = new FilterResults();
                filterResults.values = results;
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                // A missing result leaves the shown list as it was. Otherwise the new list
                // replaces mDataset and notifyDataSetChanged rebinds every row, since no per-item
                // changes are computed.
                if (filterResults != null && filterResults.values != null) {
                    mDataset = (List<JsonInventory>) filterResults.values;
                    notifyDataSetChanged();
                }
            }
        };
    }

    /**
     * Returns the list currently shown, which after a search is the filtered subset rather than
     * the full copy.
     */
    public List<JsonInventory> getItems() {
        return mDataset;
    }

}
