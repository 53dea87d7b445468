/*
 * Shows the lines of a stock request for review, each with code, name, type, unit, remarks and an
 * editable quantity, and lets the caller filter, remove and reinsert rows. Each view holder owns
 * one TextWatcher that writes whatever the user types back into the row object at the holder's
 * current position, so the list objects themselves hold the edited quantities. Filtering builds a
 * subset from the full list and makes it the displayed list. The row objects are shared between
 * the two lists, so quantities typed while filtered stay on the same objects in the full list.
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

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import rms.printdaily.com.recipeapp.R;
import rms.printdaily.com.recipeapp.helper.HelperNumber;
import rms.printdaily.com.recipeapp.helper.HelperString;
import rms.printdaily.com.recipeapp.object.JsonStockRequestDetails;

public class OutletDeliveryOrderProductReviewRecyclerViewAdapter extends RecyclerView.Adapter<OutletDeliveryOrderProductReviewRecyclerViewAdapter.ViewHolder> implements Filterable {
    /**
     * Displayed rows, read by binding, the quantity watcher, getItems, getItem, removeItem and
     * restoreItem. Until a non-empty query is published it is the very list held in mDatasetFull,
     * so removing or restoring rows then changes the full list as well.
     */
    private List<JsonStockRequestDetails> mDataset;
    /**
     * Source for every filter run; an empty query publishes this list itself back as mDataset.
     */
    private List<JsonStockRequestDetails> mDatasetFull;
    private Context mContext;
    public boolean searchItemFlag;
    private OnItemClickListener mListener;
    private Boolean mLockButtons;

    public class ViewHolder extends RecyclerView.ViewHolder {
        public final LinearLayout container;
        public final RelativeLayout viewBackground;
        public final LinearLayout viewForeground;

        public final TextView lblProductCode;
        public final TextView lblProductName;
        public final TextView lblItemType;
        public final TextView lblUom;
        public final EditText txtQuantity;
        public final ImageView btnMinus;
        /**
         * One watcher per holder, created in onCreateViewHolder and kept for the holder's life;
         * onBindViewHolder points it at the row now being shown.
         */
        public  CustomEditTextListener customEditTextListener;

        public final TextView lblRemarks;

        public ViewHolder(@NonNull View itemView, CustomEditTextListener etListener) {
            super(itemView);

            container = itemView.findViewById(R.id.container);
            viewBackground = itemView.findViewById(R.id.view_background);
            viewForeground = itemView.findViewById(R.id.view_foreground);

            lblProductCode = itemView.findViewById(R.id.lbl_product_code);
            lblProductName = itemView.findViewById(R.id.lbl_product_name);
            lblItemType = itemView.findViewById(R.id.lbl_item_type);
            lblUom = itemView.findViewById(R.id.label_uom);
            txtQuantity = itemView.findViewById(R.id.txt_quantity);
            btnMinus = itemView.findViewById(R.id.btn_minus);
            customEditTextListener = etListener;

            lblRemarks = itemView.findViewById(R.id.lbl_remark_item);
        }

        public void bind(final JsonStockRequestDetails item, final int position, final OnItemClickListener listener) {
            itemView.setOnClickListener((View.OnClickListener) v ->
                    listener.onItemClick(item, position));
        }
    }


    public interface OnItemClickListener {
        void onItemClick(JsonStockRequestDetails item, int position);
    }


    public OutletDeliveryOrderProductReviewRecyclerViewAdapter(Context context, List<JsonStockRequestDetails> myDataset) {
        mContext = context;
        mDataset = mDatasetFull = myDataset;
    }


    @NonNull
    @Override
    public OutletDeliveryOrderProductReviewRecyclerViewAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.recycler_view_stockorder_product_review, parent, false);

        return new ViewHolder(view, new CustomEditTextListener());
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, final int position) {
        final JsonStockRequestDetails obj = mDataset.get(position);

        // In DecimalFormat syntax the pattern groups thousands and drops trailing zeros, so 1234.5
        // shows as "1,234.5", which the watcher reads back as 1234.5 after stripping commas.
        String quantity = HelperNumber.Formatter(obj.quantity, "#,##0.###");

        holder.lblProductCode.setText(obj.itemCode);
        holder.lblProductName.setText(obj.itemName.toUpperCase());
        holder.lblItemType.setText(obj.itemType);
        holder.lblUom.setText(obj.uomName);
        // The watcher is detached before setText and reattached after the position update;
        // otherwise setText would fire it and write this row's text into the quantity of the row
        // the holder showed before.
        holder.txtQuantity.removeTextChangedListener(holder.customEditTextListener);
        holder.txtQuantity.setText(quantity);
        holder.customEditTextListener.updatePosition(position);
        holder.txtQuantity.addTextChangedListener(holder.customEditTextListener);


        // Both branches set visibility because a reused holder may still show the previous row's
        // remarks.
        if (!HelperString.IsNullOrEmpty(obj.remarks)) {
            holder.lblRemarks.setVisibility(View.VISIBLE);
            holder.lblRemarks.setText(obj.remarks);
        } else {
            holder.lblRemarks.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return mDataset.size();
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {
                // A non-empty query keeps rows whose code, or else name, contains it, ignoring
                // case, from the full list; an empty query shows all of it. The else-if adds each
                // row only once.
                String charString = charSequence.toString();
                List<JsonStockRequestDetails> result = mDatasetFull;

                if (!charString.isEmpty()) {
                    List<JsonStockRequestDetails> filteredList = new ArrayList<>();
                    for (JsonStockRequestDetails row : mDatasetFull) {
                        if (row.itemCode.toLowerCase().contains(charString.toLowerCase())) {
                            filteredList.add(row);
                        } else if (row.itemName.toLowerCase().contains(charString.toLowerCase())) {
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
                // A null result empties the display; in both branches every row is redrawn since
                // positions can change throughout.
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
     * Position is an index into the displayed list, which differs from the full list while a query
     * is active.
     */
    public JsonStockRequestDetails getItem(int position) {
        return mDataset.get(position);
    }

    /**
     * Removes from the displayed list, and the position must lie inside it. While a query is
     * active the row stays in the full list and comes back when the filter changes.
     */
    public void removeItem(int position) {
        mDataset.remove(position);
        notifyItemRemoved(position);
        notifyDataSetChanged();
    }

    /**
     * Reinserts at position, which may range from 0 to the current size, so a row taken out with
     * removeItem can be put back where it was.
     */
    public void restoreItem(JsonStockRequestDetails stockreceivedetails, int position) {
        mDataset.add(position, stockreceivedetails);
        notifyItemInserted(position);
        notifyDataSetChanged();
    }

    private class CustomEditTextListener implements TextWatcher {

        /**
         * Index into mDataset of the row this watcher edits; it stays whatever the last bind set
         * until the holder is rebound.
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

            // Runs on every keystroke, so the row object is updated as the user types, with no
            // confirm step.
            JsonStockRequestDetails stockRequestDetails = mDataset.get(position);
            String value = charSequence.toString();

            // An empty field counts as a quantity of 1
            if (value.equals("") || value == null) {
                value = "1";
            }

            // For example "2.5" gives 2.5 and a cleared field gives 1.0. Text that is not a number,
            // such as a lone ".", leaves the previous quantity.
            try {
                stockRequestDetails.quantity = Double.parseDouble(value.replace(",", ""));
            } catch (NumberFormatException ex) {
            }


            mDataset.set(position, stockRequestDetails);
        }

        @Override
        public void afterTextChanged(Editable editable) {
        }
    }
}
