/*
 * Binds JsonStockRequestDetails rows from the shown list into
 * recycler_view_stockorder_product_review views and offers a case-insensitive search on item code
 * or name. Each holder owns one CustomEditTextListener. That listener is detached while the
 * quantity text is set and then re-attached with the new position, so a later text change writes
 * its parsed number into the item at that position. removeItem and restoreItem edit the shown list
 * in place and then rebind every row.
 */
package rms.printdaily.com.recipeapp.adapter;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import rms.printdaily.com.recipeapp.R;
import rms.printdaily.com.recipeapp.helper.HelperNumber;
import rms.printdaily.com.recipeapp.helper.HelperString;
import rms.printdaily.com.recipeapp.object.JsonStockRequestDetails;

/**
 * Read-only review of request lines. Quantities are shown but their field is disabled on every
 * bind. mDataset is the shown list, which a filter replaces; mDatasetFull keeps the source list.
 */
public class StockRequestProductReviewRecyclerViewAdapter extends RecyclerView.Adapter<StockRequestProductReviewRecyclerViewAdapter.ViewHolder> implements Filterable {
    private List<JsonStockRequestDetails> mDataset;
    private List<JsonStockRequestDetails> mDatasetFull;
    private Context mContext;
    private OnItemClickListener mListener;
    private Boolean mLockButtons;

    public boolean searchItemFlag;

    /**
     * Both fields keep the caller's list itself. Until a non-empty query is published, removeItem
     * and restoreItem change the shown list, the source list and the caller's list together,
     * because all three are one object.
     */
    public StockRequestProductReviewRecyclerViewAdapter(Context context, List<JsonStockRequestDetails> myDataset) {
        this.mContext = context;
        this.mDataset = myDataset;
        this.mDatasetFull = myDataset;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public final TextView lblProductCode;
        public final TextView lblProductName;
        public final TextView lblItemType;
        public final TextView lblRemarks;
        public final TextView lblUom;
        public final LinearLayout container;
        public final LinearLayout viewForeground;
        public final RelativeLayout viewBackground;
        public final EditText txtQuantity;
        public final ImageView btnMinus;
        /**
         * Not final, but it is set only in the constructor. Each holder keeps its own watcher, so
         * updating one row's position never moves another row's.
         */
        public CustomEditTextListener customEditTextListener;

        public ViewHolder(View v, CustomEditTextListener customEdittextListener) {
            super(v);
            container = (LinearLayout) v.findViewById(R.id.container);
            viewBackground = (RelativeLayout) v.findViewById(R.id.view_background);
            viewForeground = (LinearLayout) v.findViewById(R.id.view_foreground);
            lblProductCode = (TextView) v.findViewById(R.id.lbl_product_code);
            lblProductName = (TextView) v.findViewById(R.id.lbl_product_name);
            lblItemType = (TextView) v.findViewById(R.id.lbl_item_type);
            lblUom = (TextView) v.findViewById(R.id.label_uom);
            txtQuantity = (EditText) v.findViewById(R.id.txt_quantity);
            btnMinus = (ImageView) v.findViewById(R.id.btn_minus);
            this.customEditTextListener = customEdittextListener;
            lblRemarks = (TextView) v.findViewById(R.id.lbl_remark_item);
        }

        public void bind(final JsonStockRequestDetails item, final int position, final OnItemClickListener listener) {
            itemView.setOnClickListener(v -> listener.onItemClick(item, position));
        }
    }

    @Override
    public StockRequestProductReviewRecyclerViewAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.recycler_view_stockorder_product_review, parent, false);
        // A new watcher per holder ties each watcher to exactly one EditText and one position at a
        // time.
        StockRequestProductReviewRecyclerViewAdapter.ViewHolder vh = new StockRequestProductReviewRecyclerViewAdapter.ViewHolder(view, new CustomEditTextListener());
        return vh;
    }

    @Override
    public void onBindViewHolder(StockRequestProductReviewRecyclerViewAdapter.ViewHolder holder, int position) {
        JsonStockRequestDetails data = mDataset.get(position);
        String quantity = HelperNumber.Formatter(data.quantity, "#,##0.###");
        holder.lblProductCode.setText(data.itemCode);
        // itemName is upper-cased for display only. The item keeps its original text.
        holder.lblProductName.setText(data.itemName.toUpperCase());
        holder.lblItemType.setText(data.itemType);
        holder.lblUom.setText(data.uomName);
        // The watcher is removed before setText. Otherwise setting text on a recycled holder would
        // fire onTextChanged with the holder's old position and write this row's quantity into
        // another item.
        holder.txtQuantity.removeTextChangedListener(holder.customEditTextListener);
        holder.txtQuantity.setText(quantity);
        // The position is updated before the watcher is attached, so the first change it sees is
        // applied to the item now bound.
        holder.customEditTextListener.updatePosition(position);
        holder.txtQuantity.addTextChangedListener(holder.customEditTextListener);
        holder.txtQuantity.setEnabled(false);
        // The remarks label is hidden when HelperString.IsNullOrEmpty reports true. Both branches
        // set visibility so recycled holders do not keep old remarks.
        if (!HelperString.IsNullOrEmpty(data.remarks)) {
            holder.lblRemarks.setVisibility(View.VISIBLE);
            holder.lblRemarks.setText(data.remarks);
        } else {
            holder.lblRemarks.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return mDataset.size();
    }

    /***
     * implemented for search
     */
    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {
                String charString = charSequence.toString();
                // The result starts as the full list, so an empty query shows every line again
                // through the same list object.
                List<JsonStockRequestDetails> result = mDatasetFull;
                if (!charString.isEmpty()) {
                    List<JsonStockRequestDetails> filteredList = new ArrayList<>();
                    for (JsonStockRequestDetails item : mDatasetFull) {
                        // The item code is tested first and the name only if the code does not
                        // match, so no line is added twice. Example: the query "flo" matches code
                        // "FLO-01" or name "Flour".
                        if (item.itemCode.toLowerCase().contains(charString.toLowerCase())) {
                            filteredList.add(item);
                        } else if (item.itemName.toLowerCase().contains(charString.toLowerCase())) {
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
                // A missing result leaves an empty shown list.
                if (filterResults != null && filterResults.values != null) {
                    mDataset = (List<JsonStockRequestDetails>) filterResults.values;
                    notifyDataSetChanged();
                } else {
                    mDataset = new ArrayList<>();
                    notifyDataSetChanged();
                }
            }
        };
    }

    public List<JsonStockRequestDetails> getItems() {
        return mDataset;
    }

    /**
     * Indexes the shown list, so after filtering, position 0 is the first match, not the first
     * source line.
     */
    public JsonStockRequestDetails getItem(int position) {
        return mDataset.get(position);
    }

    /**
     * The position is in the shown list. The full notifyDataSetChanged also rebinds the rows after
     * it, which refreshes the positions their watchers hold. Example: removing index 1 from
     * [A,B,C] moves C to index 1, and its watcher gets position 1 on rebind.
     */
    public void removeItem(int position) {
        mDataset.remove(position);
        notifyItemRemoved(position);
        notifyDataSetChanged();
    }

    /**
     * The position must be from 0 to the shown list's size, as List.add requires. The full rebind
     * afterwards refreshes the watcher positions of every row that shifted down by one.
     */
    public void restoreItem(JsonStockRequestDetails item, int position) {
        mDataset.add(position, item);
        notifyItemInserted(position);
        notifyDataSetChanged();
    }

    public interface OnItemClickListener {
        void onItemClick(JsonStockRequestDetails item, int position);
    }


    /**
     * Writes typed quantities back into the shown list at the position given by the last
     * updatePosition call.
     */
    private class CustomEditTextListener implements TextWatcher {
        private int position;

        public void updatePosition(int position) {
            this.position = position;
        }

        @Override
        public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            // Change the value of array class according to the position
            JsonStockRequestDetails x = mDataset.get(position);
            String str = charSequence.toString();
            // Empty text counts as 1. Commas are stripped before parsing, so "1,250.5" becomes
            // 1250.5.
            if (str.equals("") || str == null) str = "1";
            // Text that is not a number, such as a lone ".", leaves the previous quantity.
            try {
                x.quantity = Double.parseDouble(str.replace(",", ""));
            } catch (NumberFormatException ex) {
            }
            // x is the object already at that position, so the list keeps the same contents. The
            // change lives in x.quantity.
            mDataset.set(position, x);
        }

        @Override
        public void afterTextChanged(Editable editable) {
        }
    }

}
