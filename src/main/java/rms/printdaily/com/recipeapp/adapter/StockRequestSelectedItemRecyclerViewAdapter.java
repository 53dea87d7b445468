/*
 * Edits the chosen stock request lines. Each row shows an item and its quantity: a tap on the row
 * raises the quantity by one, the minus button lowers it by one while it stays above zero, and
 * typed text updates it through a per-holder TextWatcher. The constructor copies the incoming list
 * twice, giving a shown list, mDataset, and a search source, mDatasetSearch. The filter replaces
 * the shown list, and removeItem and restoreItem keep the source in step when the two are separate
 * lists.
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
import rms.printdaily.com.recipeapp.object.JsonStockRequestDetails;

public class StockRequestSelectedItemRecyclerViewAdapter extends RecyclerView.Adapter<StockRequestSelectedItemRecyclerViewAdapter.ViewHolder> implements Filterable {
    private List<JsonStockRequestDetails> mDataset;
    private List<JsonStockRequestDetails> mDatasetSearch;
    private Context mContext;
    private OnItemClickListener mListener;
    private Boolean mLockButtons;

    /**
     * The ArrayList copies are shallow. Adding or removing here leaves the caller's list
     * unchanged, but quantity changes land on the same item objects the caller holds.
     */
    public StockRequestSelectedItemRecyclerViewAdapter(List<JsonStockRequestDetails> myDataset, Context context, Boolean lockButtons, OnItemClickListener listener) {
        this.mContext = context;
        this.mListener = listener;
        this.mDataset = new ArrayList<>(myDataset);
        this.mLockButtons = lockButtons;
        mDatasetSearch = new ArrayList<>(myDataset);
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public final TextView lblProductCode;
        public final TextView lblProductName;
        public final TextView lblItemType;
        public final TextView lblUom;
        public final EditText edtRemaks;
        public final LinearLayout container;
        public final LinearLayout viewForeground;
        public final RelativeLayout viewBackground;
        public final EditText txtQuantity;
        public final ImageView btnMinus;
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
            edtRemaks = (EditText) v.findViewById(R.id.txt_remark);
            this.customEditTextListener = customEdittextListener;
        }

        /**
         * The position is the one at bind time and is passed to the listener unchanged until the
         * holder is bound again.
         */
        public void bind(final JsonStockRequestDetails item, final int position, final OnItemClickListener listener) {
            itemView.setOnClickListener(v -> listener.onItemClick(item, position));
        }

    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.recycler_view_stockorder_item_selected, parent, false);
        // Each holder gets its own watcher, so each EditText reports to exactly one position at a
        // time.
        ViewHolder vh = new ViewHolder(view, new CustomEditTextListener());
        return vh;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        JsonStockRequestDetails data = mDataset.get(position);

        String quantity = HelperNumber.Formatter(data.quantity, "#,##0.###");
        holder.lblProductCode.setText(data.itemCode);
        holder.lblProductName.setText(data.itemName.toUpperCase());
        holder.lblItemType.setText(data.itemType);
        holder.lblUom.setText(data.uomName);
        // The watcher is detached during this setText, so binding does not write this quantity
        // into the item that the recycled holder showed before.
        holder.txtQuantity.removeTextChangedListener(holder.customEditTextListener);
        holder.txtQuantity.setText(quantity);
        // data is the item captured at bind time. Example: 2 becomes 3. This setText runs with the
        // watcher attached, so onTextChanged also parses "3" and stores it in the item at the
        // watcher's position.
        holder.container.setOnClickListener(view -> {
            data.quantity = data.quantity + 1;
            holder.txtQuantity.setText(HelperNumber.Formatter(data.quantity, "#,##0.###"));
        });

        // A step is refused if it would reach zero or below. Example: 1 stays 1, and 1.5 becomes
        // 0.5.
        holder.btnMinus.setOnClickListener(view -> {
            if (data.quantity - 1 <= 0)
                return;
            data.quantity = data.quantity - 1;
            holder.txtQuantity.setText(HelperNumber.Formatter(data.quantity, "#,##0.###"));

        });
        // The position is set before the watcher is attached, so later typing and the button
        // updates go to this row's item.
        holder.customEditTextListener.updatePosition(position);
        holder.txtQuantity.addTextChangedListener(holder.customEditTextListener);
        holder.bind(data, position, mListener);
    }

    @Override
    public int getItemCount() {
        // The count comes from the shown list, so during a search it is the number of matches.
        return mDataset.size();
    }

    /***
     * implemented for search
     */
    @Override
    public Filter getFilter() {
        // An empty query restores the list exactly as the constructor received it. A non-empty
        // query takes its matches from that full list, testing item code or name without
        // regard to case.
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {
                String charString = charSequence.toString();
                List<JsonStockRequestDetails> result;
                if (charString.isEmpty()) {
                    // An empty query returns the source list itself. After it is published,
                    // mDataset and mDatasetSearch are one object, and removeItem and restoreItem
                    // check for that.
                    result = mDatasetSearch;
                } else {
                    List<JsonStockRequestDetails> filteredList = new ArrayList<>();
                    for (JsonStockRequestDetails item : mDatasetSearch) {
                        // The item code is tested first and the name only if the code does not
                        // match, so each line is added at most once, compared without regard to
                        // case.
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
                // A missing result leaves the shown list as it was.
                if (filterResults != null && filterResults.values != null) {
                    mDataset = (List<JsonStockRequestDetails>) filterResults.values;
                    notifyDataSetChanged();
                }
            }
        };
    }

    public List<JsonStockRequestDetails> getItems() {
        return mDataset;
    }

    /**
     * Indexes the shown list, which is the filtered one while a query is active.
     */
    public JsonStockRequestDetails getItem(int position) {
        return mDataset.get(position);
    }

    public void removeItem(int position) {
        // When the source is a separate list, the same element is removed there by equals. When
        // the two are one object, the identity check prevents a second removal that would drop
        // another equal element.
        JsonStockRequestDetails removed = mDataset.remove(position);
        if (mDatasetSearch != mDataset) {
            mDatasetSearch.remove(removed);
        }
        notifyItemRemoved(position);
        notifyDataSetChanged();
    }

    /**
     * Example: shown [B] and source [A,C] with position 0 put B at min(0,2)=0 in the source,
     * giving [B,A,C]. The contains check keeps B from being added twice. The index in the source
     * follows the shown position, not B's earlier place.
     */
    public void restoreItem(JsonStockRequestDetails item, int position) {
        mDataset.add(position, item);
        if (mDatasetSearch != mDataset && !mDatasetSearch.contains(item)) {
            mDatasetSearch.add(Math.min(position, mDatasetSearch.size()), item);
        }
        // The full rebind after the insert refreshes the watcher positions of the rows that moved
        // down.
        notifyItemInserted(position);
        notifyDataSetChanged();
    }

    public interface OnItemClickListener {
        void onItemClick(JsonStockRequestDetails item, int position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the row index, so it changes whenever a row above it is added or removed.
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // Each position is its own view type, so RecyclerView reuses a holder only for a row at
        // the same index. Every distinct index inflates its own layout.
        return position;
    }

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
            try {
                // Reading inside the try means that any exception, including a position past the
                // end of the current shown list, is ignored and no quantity changes.
                JsonStockRequestDetails x = mDataset.get(position);
                String str = charSequence.toString();
                if (str.equals("") || str == null) str = "1";
                // Empty text counts as 1, and commas are stripped. Example: "1,250" gives 1250.
                // Text that does not parse leaves the old quantity in place.
                double num = Double.parseDouble(str.replace(",", ""));
                x.quantity = num;
                mDataset.set(position, x);
            } catch (Exception exc) {

            }
        }

        @Override
        public void afterTextChanged(Editable editable) {
        }
    }
}
