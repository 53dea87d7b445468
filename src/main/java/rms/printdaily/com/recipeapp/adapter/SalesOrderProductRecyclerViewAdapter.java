/*
 * Shows sales order product lines in a RecyclerView, each with a quantity field and plus and minus
 * buttons that write straight into the JsonSalesOrderDetailsObject items. onBindViewHolder fills a
 * row, wires its buttons and points the row's reusable CustomEditTextListener at that row's
 * position, so typing, tapping and filtering all act on item.quantity of the objects the caller
 * passed in. The constructor copies the caller's list, so removeItem and restoreItem change only
 * the adapter's own lists, while the item objects are shared. The minus button cannot take a
 * quantity to zero or below, and an empty field reads as 1.
 */
package rms.printdaily.com.recipeapp.adapter;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import rms.printdaily.com.recipeapp.R;
import rms.printdaily.com.recipeapp.helper.HelperNumber;
import rms.printdaily.com.recipeapp.object.JsonSalesOrderDetailsObject;

/**
 * Adapter for sales order product lines with +/- quantity editing. Filtering replaces mDataset,
 * so getItems, getItem, removeItem and the quantity watcher all work on the currently shown rows;
 * mDatasetFull keeps the whole list the filter searches.
 */
public class SalesOrderProductRecyclerViewAdapter extends RecyclerView.Adapter<SalesOrderProductRecyclerViewAdapter.ViewHolder> implements Filterable {
    private Context mContext;
    private List<JsonSalesOrderDetailsObject> mDataset;
    private List<JsonSalesOrderDetailsObject> mDatasetFull;
    private OnItemClickListener mListener;

    /**
     * When true, onBindViewHolder disables quantity editing and both buttons for the row, and
     * swaps the button backgrounds for grey ones.
     */
    private Boolean mLockButtons;

    public SalesOrderProductRecyclerViewAdapter(List<JsonSalesOrderDetailsObject> myDataset, Context context, Boolean lockButton, OnItemClickListener listener) {
        mContext = context;
        mListener = listener;
        // Both fields start as the same list, so until a non-empty filter is applied, removeItem
        // and restoreItem also change the list the filter searches. The copy is shallow, so
        // quantity edits reach the caller's item objects.
        mDataset = mDatasetFull = new ArrayList<>(myDataset);
        mLockButtons = lockButton;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.recycler_view_so_product_view, parent,false);
        // Each holder gets its own text watcher, created once here and pointed at a new position
        // on every bind rather than replaced.
        ViewHolder vh = new ViewHolder(view, new CustomEditTextListener());
        return vh;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        final JsonSalesOrderDetailsObject item = mDataset.get(position);

        String qty = HelperNumber.Formatter(item.quantity, "#,##0.##");

        holder.lblProductCode.setText(item.productCode);
        holder.lblProductName.setText(item.productName.toUpperCase());
        holder.lblItemType.setText(item.itemType);
        holder.lblUom.setText(item.uomName);

        // The watcher is detached before setText. While still attached it points at the row's
        // previous position, and the setText would overwrite that other item's quantity.
        holder.txtQuantity.removeTextChangedListener(holder.customEditTextListener);
        holder.txtQuantity.setText(qty);

        holder.btnAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The new text set below also fires this row's watcher, which parses it back into
                // item.quantity after removing commas.
                item.quantity += 1;
                holder.txtQuantity.setText(HelperNumber.Formatter(item.quantity, "#,##0.##"));
            }
        });

        holder.btnMinus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The decrement is refused when the result would be zero or less: at 1 it stays 1,
                // at 2.5 it becomes 1.5, and at 0.5 it stays 0.5.
                if (item.quantity-1 <= 0) {
                    return;
                }

                item.quantity -= 1;
                holder.txtQuantity.setText(HelperNumber.Formatter(item.quantity, "#,##0.##"));
            }
        });

        // The position is updated and the watcher reattached only after the setText above, so the
        // watcher reacts to the user's edits and the button taps on this row, not to the bind
        // itself.
        holder.customEditTextListener.updatePosition(position);
        holder.txtQuantity.addTextChangedListener(holder.customEditTextListener);

        if (mLockButtons) {
            holder.txtQuantity.setEnabled(false);
            holder.btnAdd.setEnabled(false);
            holder.btnMinus.setEnabled(false);

            holder.btnAdd.setBackgroundResource(R.drawable.button_grey_left);
            holder.btnMinus.setBackgroundResource(R.drawable.button_grey_right);
        }

        // Handle item click
        holder.bind(item, position, mListener);
    }

    @Override
    public int getItemCount() {
        return mDataset.size();
    }

    @Override
    public Filter getFilter() {
        // Rows match when the query is a case-insensitive substring of the product code or the
        // product name. An empty query shows the whole list again.
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {
                String charString = charSequence.toString();
                // An empty query returns mDatasetFull itself rather than a copy, so after the
                // search is cleared mDataset and mDatasetFull are again one list.
                List<JsonSalesOrderDetailsObject> result = mDatasetFull;
                if (!charString.isEmpty()) {
                    List<JsonSalesOrderDetailsObject> filteredList = new ArrayList<>();
                    for (JsonSalesOrderDetailsObject row : mDatasetFull) {
                        // Both sides are lowercased, so the query "fl" matches a code "FL-02" or a
                        // name "Flour". The else-if adds a row only once, even when both fields
                        // match.
                        if (row.productCode.toLowerCase().contains(charString.toLowerCase())) {
                            filteredList.add(row);
                        } else if (row.productName.toLowerCase().contains(charString.toLowerCase())) {
                            filteredList.add(row);
                        }
                    }
                    // The result is shown in publishResults; the next query searches the whole
                    // list again.
                    result = filteredList;
                }

                Filter.FilterResults filterResults = new Filter.FilterResults();
                filterResults.values = result;
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                if (filterResults != null && filterResults.values != null) {
                    // The full rebind that notifyDataSetChanged triggers also refreshes the
                    // positions captured by each row's click listener and watcher.
                    mDataset = (List<JsonSalesOrderDetailsObject>) filterResults.values;
                    notifyDataSetChanged();
                } else {
                    mDataset = new ArrayList<>();
                    notifyDataSetChanged();
                }
            }
        };
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public final FrameLayout container;
        public final RelativeLayout viewBackground;
        public final LinearLayout viewForeground;
        public final TextView lblProductCode;
        public final TextView lblProductName;
        public final TextView lblItemType;
        public final TextView lblUom;
        public final EditText txtQuantity;
        public final Button btnAdd;
        public final Button btnMinus;

        /**
         * Assigned once in onCreateViewHolder and kept for the holder's life; only its position
         * changes between binds.
         */
        public CustomEditTextListener customEditTextListener;

        public ViewHolder(View view, CustomEditTextListener customEditTextListener) {
            super(view);
            container = (FrameLayout) view.findViewById(R.id.container);
            viewBackground = (RelativeLayout) view.findViewById(R.id.view_background);
            viewForeground = (LinearLayout) view.findViewById(R.id.view_foreground);
            lblProductCode = view.findViewById(R.id.lbl_product_code);
            lblProductName = view.findViewById(R.id.lbl_product_name);
            lblItemType = view.findViewById(R.id.lbl_item_type);
            lblUom = view.findViewById(R.id.label_uom);

            txtQuantity = view.findViewById(R.id.txt_quantity);
            btnAdd = (Button) view.findViewById(R.id.btn_add);
            btnMinus = (Button) view.findViewById(R.id.btn_minus);

            this.customEditTextListener = customEditTextListener;
        }

        /**
         * The listener receives the item and the position as of this bind. Both stay as they are
         * until the row is bound again.
         */
        public void bind(final JsonSalesOrderDetailsObject item, final int position, final OnItemClickListener listener) {
            // Handle item click
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onItemClick(item, position);
                }
            });
        }
    }

    public interface OnItemClickListener {
        void onItemClick(JsonSalesOrderDetailsObject item, int position);
    }

    public List<JsonSalesOrderDetailsObject> getItems() {
        return mDataset;
    }

    public JsonSalesOrderDetailsObject getItem(int position) {
        return mDataset.get(position);
    }

    /**
     * position indexes the shown list. While a search is active, mDatasetFull keeps the row; with
     * no search active, the row leaves the full list as well.
     */
    public void removeItem(int position) {
        mDataset.remove(position);

        // notify the item removed by position to perform recycler view delete ui animation
        notifyItemRemoved(position);
        // The full refresh after the animated removal rebinds every row, so the positions held by
        // click listeners and watchers match the shifted list.
        notifyDataSetChanged();
    }

    public void restoreItem(JsonSalesOrderDetailsObject jsonSalesOrderDetailsObject, int position) {
        // position may range from 0 to the list size, and each later row moves down by one.
        mDataset.add(position, jsonSalesOrderDetailsObject);

        // notify item added by position
        notifyItemInserted(position);
        // As in removeItem, the full refresh rebinds rows so their captured positions follow the
        // insertion.
        notifyDataSetChanged();
    }

    private class CustomEditTextListener implements TextWatcher {
        /**
         * Index into mDataset of the row this watcher currently serves, set by updatePosition on
         * each bind.
         */
        private int position;

        public void updatePosition(int position) {
            this.position = position;
        }

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            // An empty field counts as a quantity of 1
            JsonSalesOrderDetailsObject object = mDataset.get(position);
            String text = charSequence.toString();

            if (text.equals("") || text == null) {
                text = "1";
            }

            // Text that is not a plain decimal number, such as a lone ".", leaves the previous
            // quantity.
            try {
                // Commas are stripped first, so grouped text such as "1,250.5" parses to 1250.5.
                object.quantity = Double.parseDouble(text.replace(",", ""));
            } catch (NumberFormatException ex) {
            }
            // The same object is written back, so the list keeps its size and order; the quantity
            // has already changed on the object itself.
            mDataset.set(position, object);
        }

        @Override
        public void afterTextChanged(Editable editable) {

        }
    }
}
