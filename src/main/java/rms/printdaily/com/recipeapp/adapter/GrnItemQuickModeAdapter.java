/*
 * Shows durian GRN item records in a compact row form with serial number, quantity with unit, and
 * a rejected marker with a tinted background; item names are not shown. The caller's list is
 * displayed as given, with no mutators here. A tap passes the bound item and position to the
 * listener.
 */
package rms.printdaily.com.recipeapp.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import rms.printdaily.com.recipeapp.R;
import rms.printdaily.com.recipeapp.object.JsonDurianGrnItemObject;

public class GrnItemQuickModeAdapter extends RecyclerView.Adapter<GrnItemQuickModeAdapter.ViewHolder> {
    /**
     * Read only here; changes made by the caller need their own notification to reach the view.
     */
    private List<JsonDurianGrnItemObject> mDataset;
    private Context mContext;
    private GrnItemQuickModeAdapter.OnItemClickListener mListener;

    public class ViewHolder extends RecyclerView.ViewHolder {
        public final RelativeLayout container;
        public final TextView lblSerialNo;
        public final TextView lblWeight;
        public final TextView lblReject;
        public ViewHolder(View view) {
            super(view);
            container = view.findViewById(R.id.container);
            lblSerialNo = view.findViewById(R.id.lbl_serial_no);
            lblWeight = view.findViewById(R.id.lbl_weight);
            lblReject = view.findViewById(R.id.lbl_rejected);
        }
        /**
         * Item and position are captured at bind time, so a click reports the row's position at
         * its last bind.
         */
        public void bind(final JsonDurianGrnItemObject item, final int position, final GrnItemQuickModeAdapter.OnItemClickListener listener) {
            itemView.setOnClickListener(v -> listener.onItemClick(item, position));
        }
    }
    public interface OnItemClickListener {
        void onItemClick(JsonDurianGrnItemObject item, int position);
    }

    public GrnItemQuickModeAdapter(List<JsonDurianGrnItemObject> myDataset, Context context, GrnItemQuickModeAdapter.OnItemClickListener listener) {
        this.mDataset = myDataset;
        this.mContext = context;
        this.mListener = listener;
    }

    @Override
    public GrnItemQuickModeAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated without attaching; RecyclerView adds the row itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.rv_grn_items_quickmode, parent, false);
        GrnItemQuickModeAdapter.ViewHolder viewHolder = new GrnItemQuickModeAdapter.ViewHolder(view);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(GrnItemQuickModeAdapter.ViewHolder holder, int position) {
        JsonDurianGrnItemObject item = mDataset.get(position);
        holder.lblSerialNo.setText(item.serialNo);
        // e.g. quantity 3 and unit "pcs" show "3 pcs".
        holder.lblWeight.setText(item.quantity + " " + item.uomName);

        // Rejected rows show the label and a fixed tint; the else branch resets both because
        // recycled holders keep old state.
        if (item.isRejected) {
            holder.lblReject.setVisibility(View.VISIBLE);
            holder.container.setBackgroundColor(Color.parseColor("#FF9F9F"));
        } else {
            // INVISIBLE reserves the label's space so rows keep the same layout.
            holder.lblReject.setVisibility(View.INVISIBLE);
            holder.container.setBackgroundResource(R.color.transparent);
        }
        holder.bind(item, position, mListener);
    }

    @Override
    public int getItemCount() {
        return mDataset.size();
    }

    /**
     * Returns the displayed list itself.
     */
    public List<JsonDurianGrnItemObject> getItems() {
        return mDataset;
    }

}
