/*
 * Shows the sales-order lines picked so far and lets the user edit them: each row has an editable
 * quantity, a row tap to add one, a minus button, an editable remark and an inventory summary, and
 * a search box can narrow the list. The constructor copies the caller's list twice. mDataset is
 * what the rows show and edit, and mDatasetSearch keeps every line for the filter. Both copies
 * hold the same item objects, so a quantity or remark typed in a row changes that item in both.
 * Text watchers bound to each row write edits straight into the items, and getItems hands the
 * current list back to the caller.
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

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import rms.printdaily.com.recipeapp.R;
import rms.printdaily.com.recipeapp.helper.HelperNumber;
import rms.printdaily.com.recipeapp.helper.HelperString;
import rms.printdaily.com.recipeapp.object.JsonSalesOrderDetailsObject;

public class SalesOrderSelectedItemRecyclerViewAdapter extends RecyclerView.Adapter<SalesOrderSelectedItemRecyclerViewAdapter.ViewHolder> implements Filterable {

    /**
     * mDataset is the list currently shown and may be a filter result. mDatasetSearch is the full
     * list that each query searches. After an empty query both fields refer to the same list
     * object.
     */
    private List<JsonSalesOrderDetailsObject> mDataset,mDatasetSearch;
    private Boolean mLockButtons;
    private OnItemClickListener mListener;
    private Context mContext;

    public interface OnItemClickListener {
        void onItemClick(JsonSalesOrderDetailsObject item, int poisition);
    }

    public SalesOrderSelectedItemRecyclerViewAdapter(List<JsonSalesOrderDetailsObject> myDataset, Context ctx
            , Boolean lockButtons, OnItemClickListener listener) {
        mContext = ctx;
        mListener = listener;
        mDataset = new ArrayList<JsonSalesOrderDetailsObject>(myDataset);
        mLockButtons = lockButtons;
        mDatasetSearch = new ArrayList<JsonSalesOrderDetailsObject>(myDataset);
    }

    @Override
    public SalesOrderSelectedItemRecyclerViewAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_view_sales_order_item_selected, parent, false);
        return new SalesOrderSelectedItemRecyclerViewAdapter.ViewHolder(v, new CustomEditTextListener());
    }

    /**
     * Caches the row's views once per inflated layout. customEditTextListener is created with the
     * holder and reused on every bind, while remarksWatcher is replaced on each bind.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public final LinearLayout container;
        public final RelativeLayout viewBackground;
        public final LinearLayout viewForeground;
        public final TextView lblProductCode;
        public final TextView lblProductName;
        public final EditText edtRemaks;
        public final TextView lblItemType;
        public final TextView lblUom;

        public final TextView lblInvBalance;
        public final TextView lblTotalNewSalesOrderQuantity;
        public final TextView lblTotalConfirmedSalesOrderQuantity;
        public final TextView lblAvailable;
        public final TextView lblOUM;




        public final EditText txtQuantity;

        public CustomEditTextListener customEditTextListener;

        public TextWatcher remarksWatcher;

        public final ImageView btnMinus;

        public ViewHolder(View v, CustomEditTextListener customListener) {
            super(v);
            container = v.findViewById(R.id.container);
            viewBackground = v.findViewById(R.id.view_background);
            viewForeground = v.findViewById(R.id.view_foreground);
            lblProductCode = v.findViewById(R.id.lbl_product_code);
            lblProductName = v.findViewById(R.id.lbl_product_name);
            edtRemaks = v.findViewById(R.id.txt_remark);
            lblItemType = v.findViewById(R.id.lbl_item_type);
            lblUom = v.findViewById(R.id.label_uom);
            txtQuantity = v.findViewById(R.id.txt_quantity);
            btnMinus = v.findViewById(R.id.btn_minus);


            lblInvBalance = v.findViewById(R.id.invBalance);
            lblTotalNewSalesOrderQuantity = v.findViewById(R.id.totalNewSalesOrderQuantity);
            lblTotalConfirmedSalesOrderQuantity = v.findViewById(R.id.totalConfirmedSalesOrderQuantity);
            lblAvailable = v.findViewById(R.id.available);
            lblOUM = v.findViewById(R.id.inventory_uom);


            this.customEditTextListener = customListener;
        }

        /**
         * Forwards a tap on the whole row to the listener with the item and position captured at
         * this bind; each call replaces the previous click handler.
         */
        public void bind(final JsonSalesOrderDetailsObject item, final int position, final OnItemClickListener listener) {

            itemView.setOnClickListener(v -> {
                listener.onItemClick(item, position);
            });

        }


    }

    @Override
    public void onBindViewHolder(SalesOrderSelectedItemRecyclerViewAdapter.ViewHolder holder, final int position) {
        // Rows read from mDataset, so while a filter is applied position indexes the filtered
        // list, not the full one.
        final JsonSalesOrderDetailsObject item = mDataset.get(position);

        // A null or empty text field shows "-" so no label is left blank, and the product name is
        // upper-cased only when present.
        holder.lblProductCode.setText(HelperString.IsNullOrEmpty(item.productCode) ? "-" : item.productCode);
        holder.lblProductName.setText(HelperString.IsNullOrEmpty(item.productName) ? "-" : item.productName.toUpperCase());
        holder.lblItemType.setText(HelperString.IsNullOrEmpty(item.itemType) ? "-" : item.itemType);
        holder.lblUom.setText(!HelperString.IsNullOrEmpty(item.uomName) ? item.uomName : "-");


        // Quantity
        holder.txtQuantity.removeTextChangedListener(holder.customEditTextListener);
        // The quantity watcher was detached just above, so this setText does not run it with the
        // position of the previous bind. A quantity of zero or below is shown as "1", but the
        // item's own value is left as it was.
        if (item.quantity > 0) {
            // The pattern groups thousands and keeps up to three decimals, e.g. 1234.5 shows as
            // "1,234.5".
            holder.txtQuantity.setText(HelperNumber.Formatter(item.quantity, "#,##0.###"));
        } else {
            holder.txtQuantity.setText("1");
        }

        //region Quantity - Click
        holder.container.setOnClickListener(v -> {
            // A tap on the row adds one. The quantity watcher is attached by then, so this setText
            // also runs it, which strips the comma and parses the same value back: 999 + 1 shows
            // "1,000" and stores 1000.
            item.quantity = item.quantity + 1;
            holder.txtQuantity.setText(HelperNumber.Formatter(item.quantity, "#,##0.###"));
        });
        //endregion

        //region Quantity - Minus
        holder.btnMinus.setOnClickListener(v -> {
            // The minus button never takes the quantity to zero or below: at 1 it stops, while 1.5
            // still drops to 0.5.
            if (item.quantity - 1 <= 0)
                return;

            item.quantity = item.quantity - 1;
            holder.txtQuantity.setText(HelperNumber.Formatter(item.quantity, "#,##0.###"));
        });
        //endregion

        holder.customEditTextListener.updatePosition(position);
        // The watcher is pointed at this row's position before it is attached, so later typing
        // writes to the item now shown.
        holder.txtQuantity.addTextChangedListener(holder.customEditTextListener);




        //remarks
        if (holder.remarksWatcher != null) {
            // The previous bind's watcher holds an older position, so it is detached before
            // setText; otherwise loading this item's remark would write it into the item at that
            // older position.
            holder.edtRemaks.removeTextChangedListener(holder.remarksWatcher);
        }
        holder.edtRemaks.setText(HelperString.IsNullOrEmpty(item.remarks) ? "" : item.remarks);
        // A new watcher per bind captures this bind's position and writes into mDataset at that
        // index, which is the filtered list while a filter is applied.
        holder.remarksWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The remark is stored on every change, including when the text is cleared.
                if (s != null) {
                    if (mDataset != null && mDataset.get(position) != null) {
                        mDataset.get(position).remarks = s.toString();
                    }
                }
            }
        };
        holder.edtRemaks.addTextChangedListener(holder.remarksWatcher);





        // Inventory balance and available quantity
        holder.lblInvBalance.setText(""+item.invBalance);
        holder.lblTotalNewSalesOrderQuantity.setText(""+item.totalNewSalesOrderQuantity);
        holder.lblTotalConfirmedSalesOrderQuantity.setText(""+item.totalConfirmedSalesOrderQuantity);
        holder.lblOUM.setText(""+item.invUomName);

        // Available stock is the balance minus the new and confirmed order quantities, e.g. 10 - 4
        // - 8 = -2, which shows in the error colour.
        availableValue = item.invBalance - item.totalNewSalesOrderQuantity - item.totalConfirmedSalesOrderQuantity;
        holder.lblAvailable.setText(""+availableValue);
        // Both branches set a colour because holders are reused, so a red value left from an
        // earlier row must be reset.
        if(availableValue <0){
            holder.lblAvailable.setTextColor(ContextCompat.getColor(mContext,R.color.error));
        }
        else{
            holder.lblAvailable.setTextColor(ContextCompat.getColor(mContext,R.color.success_hard));

        }

        //region Item Click
        holder.bind(item, position, mListener);
        //endregion
    }

    /**
     * Holds only the value computed in the latest onBindViewHolder call; each bind overwrites it
     * before reading it.
     */
    private double availableValue;



    @Override
    public int getItemCount() {
        // Counts the shown list, so it shrinks to the matches while a filter is applied.
        return mDataset.size();
    }

    //Filter
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                // An empty query returns mDatasetSearch itself rather than a copy, so afterwards
                // mDataset and mDatasetSearch are the same list. Any other query matches a
                // case-insensitive substring on the product code, then on the name, and the
                // else-if keeps an item that matches both from being added twice.
                String searchString = constraint.toString();
                List<JsonSalesOrderDetailsObject> result;

                if (searchString.isEmpty()) {
                    result = mDatasetSearch;
                } else {
                    List<JsonSalesOrderDetailsObject> tempFilterList = new ArrayList<JsonSalesOrderDetailsObject>();

                    for (JsonSalesOrderDetailsObject item : mDatasetSearch) {
                        if (item.productCode.toLowerCase().contains(searchString.toLowerCase())) {
                            tempFilterList.add(item);
                        } else if (item.productName.toLowerCase().contains(searchString.toLowerCase())) {
                            tempFilterList.add(item);
                        }
                    }

                    result = tempFilterList;
                }

                Filter.FilterResults filterResults = new Filter.FilterResults();
                filterResults.values = result;

                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence sequence, Filter.FilterResults filterResults) {

                if (filterResults != null && filterResults.values != null) {
                    // A null result leaves the current list in place.
                    mDataset = (List<JsonSalesOrderDetailsObject>) filterResults.values;
                    notifyDataSetChanged();
                }
            }
        };
    }

    //region Edit Text Get Value
    private class CustomEditTextListener implements TextWatcher {
        /**
         * There is one listener per holder. Its position is reset on each bind, so the same
         * watcher writes to whichever row the holder currently shows.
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

                // Empty text counts as 1 and thousands commas are stripped, so "1,250.5" stores
                // 1250.5. Text that does not parse throws, the catch swallows it, and the item
                // keeps its previous quantity.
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

    @Override
    public long getItemId(int position) {
        // Ids are positions, so an item's id changes when rows before it are removed or a filter
        // is applied.
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // Each position is reported as its own view type, so RecyclerView only reuses a holder for
        // a row at the same position.
        return position;
    }
    //endregion

    //region get Items
    //get Items
    public List<JsonSalesOrderDetailsObject> getItems() {
        // Returns the live shown list, not a copy; while a filter is applied it holds only the
        // matches.
        return mDataset;
    }

    public JsonSalesOrderDetailsObject getItem(int position) {
        return mDataset.get(position);
    }

    /**
     * A removal also drops the item from the full search list, so it stays out of search results.
     */
    public void removeItem(int position) {
        JsonSalesOrderDetailsObject removed = mDataset.remove(position);
        // When both fields are the same list after an empty query, the remove above already
        // covered it. Otherwise the item is also removed, by equality, from the full list.
        if (mDatasetSearch != mDataset) {
            mDatasetSearch.remove(removed);
        }
        notifyDataSetChanged();
    }

    public void restoreItem(JsonSalesOrderDetailsObject item, int position) {
        mDataset.add(position, item);
        if (mDatasetSearch != mDataset && !mDatasetSearch.contains(item)) {
            // The full list's index may differ from the shown one, so the position is clamped to
            // its size: restoring at 5 into a three-item full list appends at index 3. The
            // contains check keeps an item from being listed twice.
            mDatasetSearch.add(Math.min(position, mDatasetSearch.size()), item);
        }
        // notify item added by position
        notifyItemInserted(position);
        // Rebinds every row, because click handlers and watchers on bound rows hold positions
        // captured at bind time, and the insert has shifted those positions.
        notifyDataSetChanged();
    }
    //endregion

}
