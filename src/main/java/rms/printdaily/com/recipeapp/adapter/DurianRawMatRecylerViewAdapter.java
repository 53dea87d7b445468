/*
 * Shows raw-material records as a list of buttons labelled with each record's short description,
 * and passes taps to a listener. The backing list comes from the caller and is edited in place.
 * addItem, removeItem and moveItem each change the list and then send the matching RecyclerView
 * notification. animateTo reaches a target list by removing, then adding, then moving, so each
 * pass works on indices the previous one has settled.
 */
package rms.printdaily.com.recipeapp.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import rms.printdaily.com.recipeapp.R;
import rms.printdaily.com.recipeapp.object.JsonRawMatObject;

public class DurianRawMatRecylerViewAdapter extends RecyclerView.Adapter<DurianRawMatRecylerViewAdapter.ViewHolder> {
    /**
     * Owned jointly with the caller; the mutators change this same list.
     */
    private List<JsonRawMatObject> mDataset;
    private Context mContext;
    private OnItemClickListener mListener;

    public class ViewHolder extends RecyclerView.ViewHolder {
        public final LinearLayout container;
        public final TextView btnRawMat;
        public ViewHolder(View view) {
            super(view);
            container = view.findViewById(R.id.container);
            btnRawMat = view.findViewById(R.id.btn_rawmat);
        }
        /**
         * The listener receives the item and position captured at this bind, so it reports the
         * position the row had when it was last bound.
         */
        public void bind(final JsonRawMatObject item, final int position, final OnItemClickListener listener) {
            itemView.setOnClickListener(v -> listener.onItemClick(item, position));
        }
    }

    public interface OnItemClickListener {
        void onItemClick(JsonRawMatObject item, int position);
    }

    public DurianRawMatRecylerViewAdapter(List<JsonRawMatObject> myDataset, Context context, OnItemClickListener listener) {
        this.mDataset = myDataset;
        this.mContext = context;
        this.mListener = listener;
    }

    @Override
    public DurianRawMatRecylerViewAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The parent is passed only for layout params; RecyclerView attaches the view itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.rv_durian_rawmat_button, parent, false);
        ViewHolder viewHolder = new ViewHolder(view);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        JsonRawMatObject item = mDataset.get(position);
        // Only the short description is shown; the rest of the record reaches the listener on
        // click.
        holder.btnRawMat.setText(item.shortDescription);
        holder.bind(item, position, mListener);
    }

    @Override
    public int getItemCount() {
        return mDataset.size();
    }

    /**
     * Returns the live list, not a copy.
     */
    public List<JsonRawMatObject> getItems() {
        return mDataset;
    }

    public void addItem(int position, JsonRawMatObject item) {
        mDataset.add(position, item);
        notifyItemInserted(position);
    }

    public void removeItem(int position) {
        mDataset.remove(position);
        notifyItemRemoved(position);
    }

    /**
     * Remove-then-insert matches notifyItemMoved, e.g. [A,B,C] moving 2 to 0 becomes [C,A,B].
     */
    public void moveItem(int fromPosition, int toPosition) {
        final JsonRawMatObject item = mDataset.remove(fromPosition);
        mDataset.add(toPosition, item);
        notifyItemMoved(fromPosition, toPosition);
    }

    /**
     * Example: shown [A,B], target [B,C]. Removals drop A, giving [B]; additions insert C at 1,
     * giving [B,C]; moves find each model already in place. Matching relies on the record type's
     * equals.
     */
    public void animateTo(List<JsonRawMatObject> mModels) {
        applyAndAnimateRemovals(mModels);
        applyAndAnimateAdditions(mModels);
        applyAndAnimateMovedItems(mModels);
    }

    /**
     * Descending order keeps the indices still to be checked valid after each removal.
     */
    private void applyAndAnimateRemovals(List<JsonRawMatObject> mNewModels) {
        for (int i = mDataset.size() - 1; i >= 0; i--) {
            final JsonRawMatObject model = mDataset.get(i);
            if (!mNewModels.contains(model)) {
                removeItem(i);
            }
        }
    }

    /**
     * A missing model goes in at the index it holds in the target list.
     */
    private void applyAndAnimateAdditions(List<JsonRawMatObject> mNewModels) {
        for (int i = 0, count = mNewModels.size(); i < count; i++) {
            final JsonRawMatObject model = mNewModels.get(i);
            if (!mDataset.contains(model)) {
                addItem(i, model);
            }
        }
    }

    /**
     * Models that indexOf cannot find, or that already sit at toPosition, are left alone.
     */
    private void applyAndAnimateMovedItems(List<JsonRawMatObject> mNewModels) {
        for (int toPosition = mNewModels.size() - 1; toPosition >= 0; toPosition--) {
            final JsonRawMatObject model = mNewModels.get(toPosition);
            final int fromPosition = mDataset.indexOf(model);
            if (fromPosition >= 0 && fromPosition != toPosition) {
                moveItem(fromPosition, toPosition);
            }
        }
    }

}
