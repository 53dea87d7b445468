/*
 * Lists the sales-order lines for review. Code, name, type and unit are read-only, the quantity
 * stays editable, and a remark shows only when one was entered. The adapter works on the caller's
 * list itself. A search filter swaps mDataset for a narrowed list while mDatasetFull keeps the
 * original for later queries. A text watcher on each holder writes typed quantities back into the
 * item at the bound position, and getItems returns whichever list is shown.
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
import rms.printdaily.com.recipeapp.object.JsonSalesOrderDetailsObject;

public class SalesOrderSelectedItemReviewRecyclerViewAdapter extends RecyclerView.Adapter<SalesOrderSelectedItemReviewRecyclerViewAdapter.ViewHolder> implements Filterable {
    private List<JsonSalesOrderDetailsObject> mDataset;
    private List<JsonSalesOrderDetailsObject> mDatasetFull;
    private Boolean mLockButtons;
    private OnItemClickListener mListener;
    public boolean searchItemFlag;
    private Context mContext;

    public interface OnItemClickListener {
        void onItemClick(JsonSalesOrderDetailsObject item, int poisition);
    }

    public SalesOrderSelectedItemReviewRecyclerViewAdapter(Context context, List<JsonSalesOrderDetailsObject> myDataset) {
        mContext = context;
        // Keeps the caller's own list, not a copy, so removeItem, restoreItem and quantity edits
        // change it directly. mDatasetFull keeps it for the filter.
        mDataset = mDatasetFull = myDataset;
    }

    @Override
    public SalesOrderSelectedItemReviewRecyclerViewAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_view_sales_order_product_review, parent, false);

        return new SalesOrderSelectedItemReviewRecyclerViewAdapter.ViewHolder(v, new CustomEditTextListener());
    }

    /**
     * Caches the row's views; the quantity watcher is created once with the holder and reused on
     * every bind.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public final LinearLayout container;
        public final RelativeLayout viewBackground;
        public final LinearLayout viewForeground;
        public final TextView lblProductCode;
        public final TextView lblRemarks;
        public final TextView lblProductName;
        public final TextView lblItemType;
        public final TextView lblUom;
        public final EditText txtQuantity;
        public final ImageView btnMinus;

        public CustomEditTextListener customEditTextListener;

        public ViewHolder(View v, CustomEditTextListener customListener) {
            super(v);
            container = v.findViewById(R.id.container);
            viewBackground = v.findViewById(R.id.view_background);
            viewForeground = v.findViewById(R.id.view_foreground);
            lblProductCode = v.findViewById(R.id.lbl_product_code);
            lblRemarks = v.findViewById(R.id.lbl_remark_item);
            lblProductName = v.findViewById(R.id.lbl_product_name);
            lblItemType = v.findViewById(R.id.lbl_item_type);
            lblUom = v.findViewById(R.id.label_uom);
            txtQuantity = v.findViewById(R.id.txt_quantity);
            btnMinus = v.findViewById(R.id.btn_minus);

            this.customEditTextListener = customListener;
        }

        /**
         * Routes a tap on the row to the listener with the item and position captured when this
         * method is called.
         */
        public void bind(final JsonSalesOrderDetailsObject item, final int position, final OnItemClickListener listener) {
            itemView.setOnClickListener(v -> {
                listener.onItemClick(item, position);
            });
        }
    }

    @Override
    public void onBindViewHolder(SalesOrderSelectedItemReviewRecyclerViewAdapter.ViewHolder holder, final int position) {
        // Reads from mDataset, so position indexes the filtered list while a search is applied.
        final JsonSalesOrderDetailsObject item = mDataset.get(position);
        String quantity = HelperNumber.Formatter(item.quantity, "#,##0.###");

        // These fields are set with no fallback for empty values, and productName must not be null
        // here since it is upper-cased directly.
        holder.lblProductCode.setText(item.productCode);
        holder.lblProductName.setText(item.productName.toUpperCase());
        holder.lblItemType.setText(item.itemType);
        holder.lblUom.setText(item.uomName);
        // The watcher is detached, pointed at this position and only then reattached, so loading
        // the formatted quantity with setText does not write back to any item.
        holder.txtQuantity.removeTextChangedListener(holder.customEditTextListener);
        holder.customEditTextListener.updatePosition(position);
        holder.txtQuantity.setText(quantity);
        holder.txtQuantity.addTextChangedListener(holder.customEditTextListener);

        // Visibility is set in both branches because a reused holder may still show the previous
        // row's remark.
        if (!HelperString.IsNullOrEmpty(item.remarks)) {
            holder.lblRemarks.setVisibility(View.VISIBLE);
            holder.lblRemarks.setText(item.remarks);
        } else {
            holder.lblRemarks.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        // Counts the shown list, which holds only the matches while a filter is applied.
        return mDataset.size();
    }

    //Filter
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                // Each query searches the full list, and an empty query shows all of it again.
                String searchString = constraint.toString();
                // Starts from mDatasetFull itself, not a copy, so an empty query makes mDataset
                // the caller's list again.
                List<JsonSalesOrderDetailsObject> resultList = mDatasetFull;

                if (!searchString.isEmpty()) {
                    List<JsonSalesOrderDetailsObject> tempFilterList = new ArrayList<>();

                    // Matches case-insensitively on the product code first, then the name; the
                    // else-if adds each item at most once.
                    for (JsonSalesOrderDetailsObject item : mDatasetFull) {
                        if (item.productCode.toLowerCase().contains(searchString.toLowerCase())) {
                            tempFilterList.add(item);
                        } else if (item.productName.toLowerCase().contains(searchString.toLowerCase())) {
                            tempFilterList.add(item);
                        }
                    }

                    resultList = tempFilterList;
                }

                Filter.FilterResults filterResults = new Filter.FilterResults();
                filterResults.values = resultList;

                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence sequence, Filter.FilterResults filterResults) {
                // A null result shows an empty list instead of keeping the old one.
                if (filterResults != null && filterResults.values != null) {
                    // found list
                    mDataset = (List<JsonSalesOrderDetailsObject>) filterResults.values;
                    notifyDataSetChanged();
                } else {
                    // no list
                    mDataset = new ArrayList<JsonSalesOrderDetailsObject>();
                    notifyDataSetChanged();
                }
            }
        };
    }

    //region Edit Text Get Value
    private class CustomEditTextListener implements TextWatcher {
        /**
         * There is one listener per holder; updatePosition points it at a new row on each bind.
         */
        private int position;

        public void updatePosition(int position) {
            this.position = position;
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            try {
                JsonSalesOrderDetailsObject object = mDataset.get(position);
                String value = charSequence.toString();

                // Empty text counts as 1 and commas are stripped, e.g. "2,500" stores 2500. Text
                // that fails to parse is ignored, and the old quantity stays.
                value = (value.equals("") || value == null) ? "1" : value;
                object.quantity = Double.parseDouble(value.replace(",", ""));
                mDataset.set(position, object);
            } catch (Exception ex) {

            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    }
    //endregion

    //region get Items
    //get Items
    public List<JsonSalesOrderDetailsObject> getItems() {
        // Returns the live shown list. Before any filter, or after an empty query, this is the
        // caller's own list.
        return mDataset;
    }

    public JsonSalesOrderDetailsObject getItem(int position) {
        return mDataset.get(position);
    }

    public void removeItem(int position) {
        // After a non-empty query mDataset is a separate list, so this removal leaves mDatasetFull
        // and the caller's list as they were. In every other case it removes from the caller's
        // list.
        mDataset.remove(position);
        notifyItemRemoved(position);
        notifyDataSetChanged();
    }

    public void restoreItem(JsonSalesOrderDetailsObject item, int position) {
        // Inserts into mDataset only. notifyDataSetChanged afterwards rebinds all rows, so each
        // quantity watcher takes its new position.
        mDataset.add(position, item);
        // notify item added by position
        notifyItemInserted(position);
        notifyDataSetChanged();
    }
    //endregion
}
