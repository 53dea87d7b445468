/*
 * Shows inventory movement records as RecyclerView rows and lets a search query narrow which rows
 * appear. Each row shows the movement date, remarks, warehouse, creator and unit. It then shows
 * either the incoming or the outgoing quantity: green with a plus icon for incoming, red with a
 * minus icon for outgoing. A second quantity row appears when a second unit is present. The
 * displayed list lives in mDataset and is replaced whole by the filter's publishResults, while
 * mDatasetFiltered keeps the fixed copy that every search reads. getItemCount, onBindViewHolder
 * and getItems all read mDataset, so they follow the latest published filter result.
 */
package rms.printdaily.com.recipeapp.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import rms.printdaily.com.recipeapp.R;
import rms.printdaily.com.recipeapp.helper.HelperString;
import rms.printdaily.com.recipeapp.object.JsonInventoryMovement;

public class InventoryMovementRecyclerViewAdapter extends RecyclerView.Adapter<InventoryMovementRecyclerViewAdapter.ViewHolder> implements Filterable {
    /**
     * List currently displayed; it starts as the caller's own list object and is later swapped for
     * whatever list the filter publishes.
     */
    private List<JsonInventoryMovement> mDataset;
    /**
     * Copy of the constructor's list that every query is matched against; it is never reassigned,
     * so a narrow search never loses rows for the next one.
     */
    private List<JsonInventoryMovement> mDatasetFiltered;
    private Context mContext;
    private OnItemClickListener mListener;

    // Provide a suitable constructor (depends on the kind of dataset)
    public InventoryMovementRecyclerViewAdapter(Context context, List<JsonInventoryMovement> myDataset) {
        mContext = context;
        mDataset = myDataset;
        // Copying here means later changes to the caller's list are not seen by searches, even
        // though they still show in mDataset until a filter result replaces it.
        mDatasetFiltered = new ArrayList<>(myDataset);
    }

    // Create new views (invoked by the layout manager)
    @Override
    public InventoryMovementRecyclerViewAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.recycler_view_inventory_movement, parent, false);
        return new ViewHolder(view);
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {

        // Get element from your dataset at this position
        // - replace the contents of the view with that element
        final JsonInventoryMovement inv = mDataset.get(position);

        // When createdDate is null the date label is cleared.
        if (inv.createdDate != null) {
            // Stays empty if parsing fails, so a malformed date clears the label instead of
            // showing the raw text.
            String strDate = "";
            try {
                // The input has a literal T between date and time, and the output has a space in
                // its place. parse(String) may stop before the end of the text, so extra
                // characters after the seconds do not make it fail.
                SimpleDateFormat sdfhora = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                Date d = sdfhora.parse(inv.createdDate);
                strDate = sdf.format(d);
            } catch (ParseException e) {
                // On failure the stack trace is printed and binding carries on with the empty
                // date.
                e.printStackTrace();
            }
            holder.LblMovementDate.setText("" + strDate);
        } else {
            holder.LblMovementDate.setText("");
        }

        if (inv.remarks != null)
            holder.lblRemarks.setText(inv.remarks.toUpperCase());

        if (inv.storageName != null)
            holder.lblWarehouse.setText(inv.storageName);

        if (inv.createdBy != null)
            holder.lblCreateBy.setText(inv.createdBy.toUpperCase());

        if (inv.uom != null)
            holder.lblUom.setText(inv.uom);

        holder.lblQuantity.setText(String.valueOf(inv.in));


        // Reset before branching because holders are reused: a holder that last showed a two-unit
        // row would otherwise keep its second row visible.
        holder.containerQuantity2.setVisibility(View.GONE);
        // Any nonzero in value, negative included, is treated as incoming, and only in == 0 falls
        // to the outgoing branch. For example, in = 0 with out = 5 gives a red border, minus icons
        // on both rows and the text "5".
        if (inv.in != 0) {
            holder.containerStatus.setBackground(mContext.getResources().getDrawable(R.drawable.border_dashline_green));
            holder.qtyIcon.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_plus));
            holder.qtyIcon2.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_plus));

            holder.lblQuantity.setText("" + inv.in);
            // The second quantity row is hidden above and only made visible when uom2 has text.
            if (!HelperString.IsNullOrEmpty(inv.uom2)) {

                holder.containerQuantity2.setVisibility(View.VISIBLE);
                // The in2 value is only written when its row is shown; with no second unit it is
                // not displayed at all.
                holder.lblQuantity2.setText("" + inv.in2);
                holder.lblUom2.setText(inv.uom2);
            }
            // Text colors are set in both branches on every bind, so a recycled holder never keeps
            // the previous row's green or red. The primary labels use the full color and the
            // second-row labels use the light shade.
            holder.lblQuantity.setTextColor(mContext.getResources().getColor(R.color.success));
            holder.lblUom.setTextColor(mContext.getResources().getColor(R.color.success));
            holder.lblQuantity2.setTextColor(mContext.getResources().getColor(R.color.success_light));
            holder.lblUom2.setTextColor(mContext.getResources().getColor(R.color.success_light));

        } else {
            holder.containerStatus.setBackground(mContext.getResources().getDrawable(R.drawable.border_dashline_red));
            holder.qtyIcon.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_remove));
            holder.qtyIcon2.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_remove));

            // Outgoing movements show out and out2 in place of in and in2, next to the same unit
            // labels.
            holder.lblQuantity.setText("" + inv.out);

            if (!HelperString.IsNullOrEmpty(inv.uom2)) {

                holder.containerQuantity2.setVisibility(View.VISIBLE);
                holder.lblQuantity2.setText("" + inv.out2);
                holder.lblUom2.setText(inv.uom2);
            }

            holder.lblQuantity.setTextColor(mContext.getResources().getColor(R.color.error));
            holder.lblUom.setTextColor(mContext.getResources().getColor(R.color.error));
            holder.lblQuantity2.setTextColor(mContext.getResources().getColor(R.color.error_light));
            holder.lblUom2.setTextColor(mContext.getResources().getColor(R.color.error_light));

        }
    }

    @Override
    public int getItemCount() {
        // Counts the displayed list, so after a search this is the number of matches rather than
        // the full size.
        return mDataset.size();
    }

    // Provide a reference to the views for each data item
    // Complex data items may need more than one view per item, and
    // you provide access to all the views for a data item in a view holder
    public class ViewHolder extends RecyclerView.ViewHolder {
        public final RelativeLayout container;
        /**
         * Holds the formatted created date, found through the lbl_so_deliverydate view id.
         */
        public final TextView LblMovementDate;
        public final TextView lblCreateBy;
        public final TextView lblWarehouse;
        public final TextView lblRemarks;
        public final TextView lblQuantity;
        public final ImageView qtyIcon;
        public final ImageView qtyIcon2;
        public final TextView lblUom;
        public final TextView lblQuantity2;
        public final TextView lblUom2;
        public final LinearLayout containerQuantity;
        public final LinearLayout containerQuantity2;
        /**
         * Its background drawable is what turns green or red to mark the movement direction.
         */
        public final LinearLayout containerStatus;

        public ViewHolder(View v) {
            super(v);

            container = (RelativeLayout) v.findViewById(R.id.container);
            lblCreateBy = (TextView) v.findViewById(R.id.lbl_created_by);
            lblWarehouse = (TextView) v.findViewById(R.id.lbl_warehouse);
            LblMovementDate = (TextView) v.findViewById(R.id.lbl_so_deliverydate);
            lblRemarks = (TextView) v.findViewById(R.id.lbl_remarks);
            lblQuantity = (TextView) v.findViewById(R.id.lbl_qty);
            lblUom = (TextView) v.findViewById(R.id.lbl_uom);

            lblQuantity2 = (TextView) v.findViewById(R.id.lbl_qty_2);
            lblUom2 = (TextView) v.findViewById(R.id.lbl_uom_2);
            qtyIcon = (ImageView) v.findViewById(R.id.qty_in_icon);
            qtyIcon2 = (ImageView) v.findViewById(R.id.qty_in_icon_2);
            containerQuantity = (LinearLayout) v.findViewById(R.id.container_quantity);
            containerQuantity2 = (LinearLayout) v.findViewById(R.id.container_quantity_2);
            containerStatus = (LinearLayout) v.findViewById(R.id.container_status);

        }

        /**
         * Passes the item and position to the hosting context when that context implements
         * OnItemClickListener, and does nothing for any other context.
         */
        public void bind(final JsonInventoryMovement item, final int position, final OnItemClickListener listener) {
            if (mContext instanceof OnItemClickListener) {
                OnItemClickListener listener1 = (OnItemClickListener) mContext;
                listener1.onItemClick(item, position);
            }

        }
    }


    @Override
    public Filter getFilter() {
        // Android runs performFiltering on a worker thread and publishResults on the main thread,
        // so only publishResults replaces mDataset and notifies the RecyclerView.
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {
                String charString = charSequence.toString();
                List<JsonInventoryMovement> result;
                // An empty query publishes the snapshot list itself, which brings back every row.
                if (charString.isEmpty()) {
                    result = mDatasetFiltered;
                } else {
                    List<JsonInventoryMovement> filteredList = new ArrayList<>();
                    // Searches the full constructor snapshot, so each query is matched
                    // independently of the previous result.
                    for (JsonInventoryMovement row : mDatasetFiltered) {
                        // match on remarks or creator
                        if (row.remarks != null && row.remarks.toLowerCase().contains(charString.toLowerCase())) {
                            filteredList.add(row);
                        } else if (row.createdBy != null && row.createdBy.toLowerCase().contains(charString.toLowerCase())) {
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
                    // notifyDataSetChanged rebinds every visible row, since no per-item changes
                    // are worked out.
                    mDataset = (List<JsonInventoryMovement>) filterResults.values;
                    notifyDataSetChanged();
                }
            }
        };
    }

    public List<JsonInventoryMovement> getItems() {
        // Returns the list being displayed, which after a search is the filtered list; a position
        // from onBindViewHolder indexes into this list, not the full one.
        return mDataset;
    }

    /**
     * Implemented by the hosting context to receive an item and its position through
     * ViewHolder.bind.
     */
    public interface OnItemClickListener {
        void onItemClick(JsonInventoryMovement item, int position);
    }
}
