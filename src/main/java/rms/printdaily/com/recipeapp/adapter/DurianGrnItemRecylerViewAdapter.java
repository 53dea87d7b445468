/*
 * Shows durian GRN item records as rows with item name, serial number, quantity with unit, and a
 * rejected marker on a tinted background. The caller supplies the backing list and a click
 * listener. addItem, removeItem and moveItem edit that list in place and send the matching
 * RecyclerView notification, so data and animations stay in step. animateTo brings the list to a
 * target in three passes, removals, then additions, then moves, all routed through those three
 * mutators. A click looks up the row's current adapter position in the backing list.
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

public class DurianGrnItemRecylerViewAdapter extends RecyclerView.Adapter<DurianGrnItemRecylerViewAdapter.ViewHolder> {
    /**
     * Shared with the caller and changed in place by the mutators below, so the caller sees every
     * change.
     */
    private List<JsonDurianGrnItemObject> mDataset;
    private Context mContext;
    private OnItemClickListener mListener;

    public class ViewHolder extends RecyclerView.ViewHolder {
        public final RelativeLayout container;
        public final TextView lblRawMatName;
        public final TextView lblSerialNo;
        public final TextView lblWeight;
        public final TextView lblReject;
        public ViewHolder(View view) {
            super(view);
            container = view.findViewById(R.id.container);
            lblRawMatName = view.findViewById(R.id.lbl_rawmat_name);
            lblSerialNo = view.findViewById(R.id.lbl_serial_no);
            lblWeight = view.findViewById(R.id.lbl_weight);
            lblReject = view.findViewById(R.id.lbl_rejected);
        }
        /**
         * Each bind sets a new listener, replacing the one a recycled view kept from its previous
         * item. The item and position are looked up when the row is clicked.
         */
        public void bind(final JsonDurianGrnItemObject item, final int position, final OnItemClickListener listener) {
            itemView.setOnClickListener(v -> {
                int currentPosition = getAdapterPosition();
                // NO_POSITION comes back when the holder no longer maps to an adapter item, such
                // as while its row is being removed; indexing the list with it would throw.
                if (currentPosition != RecyclerView.NO_POSITION) {
                    listener.onItemClick(mDataset.get(currentPosition), currentPosition);
                }
            });
        }
    }
    public interface OnItemClickListener {
        void onItemClick(JsonDurianGrnItemObject item, int position);
    }

    public DurianGrnItemRecylerViewAdapter(List<JsonDurianGrnItemObject> myDataset, Context context, OnItemClickListener listener) {
        this.mDataset = myDataset;
        this.mContext = context;
        this.mListener = listener;
    }

    @Override
    public DurianGrnItemRecylerViewAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself; the parent is still
        // passed so the row layout's layout params apply.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.rv_durian_grn_items, parent, false);
        ViewHolder viewHolder = new ViewHolder(view);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        JsonDurianGrnItemObject item = mDataset.get(position);
        holder.lblRawMatName.setText(item.itemName);
        holder.lblSerialNo.setText(item.serialNo);
        // Joined with one space, e.g. quantity 12.5 and unit "kg" show "12.5 kg"; no number
        // formatting is applied.
        holder.lblWeight.setText(item.quantity + " " + item.uomName);

        // Both branches set visibility and background, because a recycled holder keeps whatever
        // the previous item left there.
        if (item.isRejected) {
            holder.lblReject.setVisibility(View.VISIBLE);
            holder.container.setBackgroundColor(Color.parseColor("#FF9F9F"));
        } else {
            // INVISIBLE keeps the label's space, so rows do not change layout between rejected and
            // other items.
            holder.lblReject.setVisibility(View.INVISIBLE);
            holder.container.setBackgroundResource(R.color.transparent);
        }
        holder.bind(item, position, mListener);
    }

    @Override
    public int getItemCount() {
        return mDataset.size();
    }

    public List<JsonDurianGrnItemObject> getItems() {
        return mDataset;
    }

    /**
     * Each mutator changes the list first and then notifies with the same index.
     */
    public void addItem(int position, JsonDurianGrnItemObject item) {
        mDataset.add(position, item);
        notifyItemInserted(position);
    }

    public void removeItem(int position) {
        mDataset.remove(position);
        notifyItemRemoved(position);
    }

    /**
     * Removing and then inserting at toPosition gives the order notifyItemMoved describes, e.g.
     * [A,B,C] moving 0 to 2 becomes [B,C,A].
     */
    public void moveItem(int fromPosition, int toPosition) {
        final JsonDurianGrnItemObject item = mDataset.remove(fromPosition);
        mDataset.add(toPosition, item);
        notifyItemMoved(fromPosition, toPosition);
    }

    /**
     * Example: shown [A,B,C], target [C,A,D]. Removals drop B, giving [A,C]. Additions insert D at
     * 2, giving [A,C,D]. Moves walk the target from the end, leave D, and move A from 0 to 1,
     * giving [C,A,D]. Membership tests use the item type's equals.
     */
    public void animateTo(List<JsonDurianGrnItemObject> mModels) {
        applyAndAnimateRemovals(mModels);
        applyAndAnimateAdditions(mModels);
        applyAndAnimateMovedItems(mModels);
    }

    /**
     * Walks from the end, so removing index i never shifts an index still to be visited.
     */
    private void applyAndAnimateRemovals(List<JsonDurianGrnItemObject> mNewModels) {
        for (int i = mDataset.size() - 1; i >= 0; i--) {
            final JsonDurianGrnItemObject model = mDataset.get(i);
            if (!mNewModels.contains(model)) {
                removeItem(i);
            }
        }
    }

    /**
     * Inserts each missing model at its index in the target, in ascending order, so earlier target
     * models are already placed.
     */
    private void applyAndAnimateAdditions(List<JsonDurianGrnItemObject> mNewModels) {
        for (int i = 0, count = mNewModels.size(); i < count; i++) {
            final JsonDurianGrnItemObject model = mNewModels.get(i);
            if (!mDataset.contains(model)) {
                addItem(i, model);
            }
        }
    }

    /**
     * Goes from the last target position down and moves a model only when indexOf finds it at a
     * different index.
     */
    private void applyAndAnimateMovedItems(List<JsonDurianGrnItemObject> mNewModels) {
        for (int toPosition = mNewModels.size() - 1; toPosition >= 0; toPosition--) {
            final JsonDurianGrnItemObject model = mNewModels.get(toPosition);
            final int fromPosition = mDataset.indexOf(model);
            if (fromPosition >= 0 && fromPosition != toPosition) {
                moveItem(fromPosition, toPosition);
            }
        }
    }

}
