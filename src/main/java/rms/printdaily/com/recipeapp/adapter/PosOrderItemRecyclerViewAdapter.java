/*
 * Lists the items of an order with an editable quantity, plus and minus buttons, optional locking,
 * name search, and removal with undo. The adapter keeps its own copies of the caller's list:
 * mDataset is what is shown and mDatasetFull holds every row not removed, and each filter run
 * rebuilds mDataset from mDatasetFull. Quantity edits from the buttons or the text field change
 * the item object and its subtotal directly, and each holder's text watcher is told its row
 * position on every bind so typed values reach the right item.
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
import java.util.concurrent.CopyOnWriteArrayList;

import rms.printdaily.com.recipeapp.R;
import rms.printdaily.com.recipeapp.helper.HelperNumber;
import rms.printdaily.com.recipeapp.object.JsonPosOrderItemObject;

public class PosOrderItemRecyclerViewAdapter
        extends
            RecyclerView.Adapter<PosOrderItemRecyclerViewAdapter.ViewHolder>
        implements
            Filterable {

    /** Preserve a reference to the data (items) in an array. **/
    private List<JsonPosOrderItemObject> mDataset;
    /** Every row, filtered or not, that has not been removed. **/
    private final List<JsonPosOrderItemObject> mDatasetFull;
    /** Preserve a reference to context **/
    private Context mContext;
    /** Click Interface **/
    private OnItemClickListener mListener;
    public interface OnItemClickListener {
        void onItemClick(JsonPosOrderItemObject item, int position);
    }
    /** Temp Variables **/
    private Boolean mLockButtons;
    /**
     * <p>Class to implement ViewHolder Pattern.</p>
     *
     * Provide a reference to the views for each data item
     * Complex data items may need more than one view per item, and
     * you provide access to all the views for a data item in a view holder
     */
    public class ViewHolder extends RecyclerView.ViewHolder {

        public final FrameLayout container;
        public final RelativeLayout viewBackground;
        public final LinearLayout viewForeground;

        public final TextView lblProductName;
        public final EditText txtQuantity;

        public final Button btnAdd;
        public final Button btnMinus;

        /**
         * Created once per holder and moved between rows through updatePosition rather than
         * replaced.
         */
        public CustomEditTextListener customEditTextListener;

        public ViewHolder(View itemView, CustomEditTextListener customEditTextListener) {
            super(itemView);
            container = itemView.findViewById(R.id.container);
            viewBackground = itemView.findViewById(R.id.view_background);
            viewForeground = itemView.findViewById(R.id.view_foreground);

            lblProductName = itemView.findViewById(R.id.lbl_product_name);
            txtQuantity = itemView.findViewById(R.id.txt_quantity);

            btnAdd = itemView.findViewById(R.id.btn_add);
            btnMinus = itemView.findViewById(R.id.btn_minus);
            this.customEditTextListener = customEditTextListener;
        }

        public void bind(final JsonPosOrderItemObject item, final int position, final OnItemClickListener listener) {
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onItemClick(item, position);
                }
            });
        }
    }

    /**
     * <p>Class Constructor.</p>
     *
     * @param myDataset DataSet
     */
    public PosOrderItemRecyclerViewAdapter(
            List<JsonPosOrderItemObject> myDataset, Context context, Boolean lockButtons, OnItemClickListener listener
    ) {

        this.mContext = context;
        this.mListener = listener;

        // Copies the caller's list, so removing or restoring rows does not change the caller's
        // list, although the item objects themselves are shared.
        this.mDataset = this.mDataset =  new ArrayList<>(myDataset);
        this.mDatasetFull = new CopyOnWriteArrayList<>(myDataset);

        this.mLockButtons = lockButtons;
    }

    /** Create new views (invoked by the layout manager) **/
    @Override
    public PosOrderItemRecyclerViewAdapter.ViewHolder onCreateViewHolder (
            final ViewGroup parent, int viewType
    ) {

        //Reference to our layout for each row
        View v;
        v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.recycler_view_pos_order_item_view, parent, false);

        // Each holder gets its own watcher, since one shared watcher could hold only one position.
        return new ViewHolder(v, new CustomEditTextListener());
    }

    /** Replace the contents of a view (invoked by the layout manager) **/
    @Override
    public void onBindViewHolder(
            final PosOrderItemRecyclerViewAdapter.ViewHolder vh,
            final int position
    ) {
        // Quantity is formatted with no decimals, e.g. 3 shows as "3".
        final JsonPosOrderItemObject obj = mDataset.get(position);

        String productName = obj.name;
        String qty = HelperNumber.Formatter(obj.qty, "0");

        vh.lblProductName.setText(productName);
        // The watcher is detached before the text is set, otherwise setText would fire it with the
        // position of the row this holder showed before and overwrite that item's quantity.
        vh.txtQuantity.removeTextChangedListener(vh.customEditTextListener);
        vh.txtQuantity.setText(qty);

        vh.btnAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Raises the quantity by one and recomputes the subtotal, e.g. qty 2 at unit price
                // 3.50 becomes 3 and 10.50; setText then also fires the attached watcher, which
                // parses back the same value.
                obj.qty = obj.qty + 1;
                obj.subtotal = obj.qty * obj.unitPrice;
                vh.txtQuantity.setText(HelperNumber.Formatter(obj.qty, "0"));
            }
        });


        vh.btnMinus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The minus button never takes the quantity below 1, e.g. at qty 1 the check sees
                // 0 and returns with nothing changed.
                if((obj.qty - 1) <= 0) return;
                obj.qty = obj.qty - 1;
                obj.subtotal = obj.qty * obj.unitPrice;
                vh.txtQuantity.setText(HelperNumber.Formatter(obj.qty, "0"));
            }
        });

        // Set the current position of the holder
        vh.customEditTextListener.updatePosition(position);
        // Reattached only after updatePosition, so typed edits go to the item bound at this
        // position.
        vh.txtQuantity.addTextChangedListener(vh.customEditTextListener);


        // Set Lock Buttons
        if(this.mLockButtons){
            vh.txtQuantity.setEnabled(false);
            vh.btnAdd.setEnabled(false);
            vh.btnMinus.setEnabled(false);

            vh.btnAdd.setBackgroundResource(R.drawable.button_grey_left);
            vh.btnMinus.setBackgroundResource(R.drawable.button_grey_right);
        }

        //Set OnClick Listener for each entity
        vh.bind(obj, position, mListener);
    }

    @Override
    public int getItemCount() { return mDataset.size(); }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {
                String charString = charSequence.toString();
                List<JsonPosOrderItemObject> filteredList;
                if (charString.isEmpty()) {
                    // An empty query returns a fresh copy of every row not removed, so removeItem
                    // and restoreItem later edit that copy and keep the master list separate.
                    filteredList = new ArrayList<>(mDatasetFull);
                } else {
                    filteredList = new ArrayList<>();

                    for (JsonPosOrderItemObject row : mDatasetFull) {
                        // Case-insensitive substring match on the item name, e.g. "cof" keeps
                        // "Iced Coffee".
                        if (row.name.toLowerCase().contains(charString.toLowerCase())) {
                            filteredList.add(row);
                        }
                    }
                }

                FilterResults filterResults = new FilterResults();
                filterResults.values = filteredList;
                return filterResults;
            }
            @Override
            protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                // Missing results leave an empty list displayed.
                if (filterResults != null && filterResults.values != null) {
                    mDataset = (List<JsonPosOrderItemObject>) filterResults.values;
                    notifyDataSetChanged();
                } else {
                    mDataset = new ArrayList<>();
                    notifyDataSetChanged();
                }
            }
        };
    }
    public List<JsonPosOrderItemObject> getItems(){ return mDataset; }
    /**
     * Indexes the displayed list, so the position must come from the current, possibly filtered,
     * view.
     */
    public JsonPosOrderItemObject getItem(int position){ return  mDataset.get(position);}

    /**
     * Removes the row at this displayed position, then removes the first element of the master
     * list that equals it, so the row stays gone after the search is cleared.
     */
    public void removeItem(int position) {
        mDatasetFull.remove(mDataset.remove(position));
        notifyItemRemoved(position);
        notifyDataSetChanged();
    }
    /**
     * Puts the item back at its displayed position, and into the master list just before the row
     * that now follows it on screen, so the master order matches what is shown.
     */
    public void restoreItem(JsonPosOrderItemObject item, int position) {
        mDataset.add(position, item);
        // If no row follows, or the following row is not in the master list, the item is appended
        // to the master list; e.g. shown [A, C], master [A, B, C], restore X at 1 gives shown [A,
        // X, C] and master [A, B, X, C].
        int next = position + 1 < mDataset.size() ? mDatasetFull.indexOf(mDataset.get(position + 1)) : -1;
        mDatasetFull.add(next < 0 ? mDatasetFull.size() : next, item);
        notifyItemInserted(position);
        notifyDataSetChanged();
    }

    /**
     * Turns typed quantity text into the item's qty and subtotal for whichever row the holder was
     * last bound to.
     */
    private class CustomEditTextListener implements TextWatcher {
        private int position;

        public void updatePosition(int position) {
            this.position = position;
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Looks the item up in the displayed list at the last bound position, so it matches
            // the row only while the list has not changed since that bind.
            JsonPosOrderItemObject obj = mDataset.get(position);
            String value = s.toString();
            // A cleared field is taken as quantity 1 for the item, while the field itself stays
            // empty.
            if(value.equals("") || value == null){
                value = "1";
            }
            // The subtotal is recomputed from the typed quantity, e.g. "4" at unit price 2.25
            // gives 9.00.
            obj.qty = Integer.parseInt(value);
            obj.subtotal = obj.qty * obj.unitPrice;
            mDataset.set(position, obj);
        }
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
        @Override
        public void afterTextChanged(Editable s) { }
    }
}
