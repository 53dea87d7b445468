/*
 * Shows GRN item lines with description, formatted quantity, unit name, and printed and rejected
 * markers; a reject reason appears only on rejected lines. Each bind reads one record from the
 * caller's list, sets every view the row uses, and wires a click that passes the record and its
 * bound position to the listener.
 */
package rms.printdaily.com.recipeapp.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import rms.printdaily.com.recipeapp.R;
import rms.printdaily.com.recipeapp.helper.HelperNumber;
import rms.printdaily.com.recipeapp.object.JsonGrnItemObject;

public class GrnItemRecyclerViewAdapter extends RecyclerView.Adapter<GrnItemRecyclerViewAdapter.ViewHolder> {

    private Context mContext;
    private OnItemClickListener mListener;
    /**
     * Supplied by the caller and shown in its given order.
     */
    private List<JsonGrnItemObject> mDataset;

    public class ViewHolder extends RecyclerView.ViewHolder {
        public final RelativeLayout container;
        public final TextView lblPrinted;
        public final TextView lblRejected;
        public final TextView lblDescription;
        public final TextView lblQuantity;
        public final TextView lblUomName;
        public final TextView lblRejectReason;
        public ViewHolder(View view) {
            super(view);
            container = view.findViewById(R.id.container);
            lblPrinted = view.findViewById(R.id.lbl_printed);
            lblRejected = view.findViewById(R.id.lbl_rejected);
            lblDescription = view.findViewById(R.id.lbl_item_desc);
            lblQuantity = view.findViewById(R.id.lbl_qty);
            lblUomName = view.findViewById(R.id.lbl_uom_name);
            lblRejectReason = view.findViewById(R.id.lbl_reject_reason);
        }
        /**
         * Each bind replaces the click listener left by a recycled holder's previous item;
         * position is the one at this bind.
         */
        public void bind(final JsonGrnItemObject item, final int position, final OnItemClickListener listener) {
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    listener.onItemClick(item, position);
                }
            });
        }
    }
    public interface OnItemClickListener {
        void onItemClick(JsonGrnItemObject item, int position);
    }

    public GrnItemRecyclerViewAdapter(List<JsonGrnItemObject> myDataset, Context context, OnItemClickListener listener) {
        this.mContext = context;
        this.mListener = listener;
        this.mDataset = myDataset;
    }

    @Override
    public GrnItemRecyclerViewAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_view_grn_item, parent, false);
        ViewHolder viewHolder = new ViewHolder(view);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        JsonGrnItemObject item = mDataset.get(position);
        String code = item.code;
        String description = item.description;
        double quantity = item.quantity;
        String uomName = item.uomName;
        // A null remark becomes an empty string, so setText clears any text a recycled holder
        // still shows.
        String rejectRemark = item.rejectRemark == null ? "" : item.rejectRemark;
        boolean isPrinted = item.isPrinted;
        boolean isRejected = item.isRejected;

        // GONE removes the label from the layout, so rows without a marker collapse that space.
        holder.lblPrinted.setVisibility(isPrinted ? View.VISIBLE : View.GONE);
        holder.lblRejected.setVisibility(isRejected ? View.VISIBLE : View.GONE);
        // The reason is tied to the rejected flag, not to whether a remark exists; a rejected line
        // with no remark shows an empty reason label.
        holder.lblRejectReason.setVisibility(isRejected ? View.VISIBLE : View.GONE);
        holder.lblDescription.setText(description);
        // In DecimalFormat notation the pattern asks for thousands grouping and up to two fraction
        // digits, e.g. 1234.5 as "1,234.5"; the exact output comes from HelperNumber.
        holder.lblQuantity.setText(HelperNumber.Formatter(quantity, "#,##0.##"));
        holder.lblUomName.setText(uomName);
        holder.lblRejectReason.setText(rejectRemark);
        holder.bind(item, position, mListener);
    }

    @Override
    public int getItemCount() {
        return mDataset.size();
    }

    /**
     * Returns the caller's list itself.
     */
    public List<JsonGrnItemObject> getItems() {
        return mDataset;
    }

}
