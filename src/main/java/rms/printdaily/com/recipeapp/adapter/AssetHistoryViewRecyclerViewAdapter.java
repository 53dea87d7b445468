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
import rms.printdaily.com.recipeapp.object.JsonAssetCaseHistory;

/**
 * Shows an asset case's history entries. Changes are applied one item at a time so the
 * RecyclerView can animate each of them.
 */
public class AssetHistoryViewRecyclerViewAdapter extends RecyclerView.Adapter<AssetHistoryViewRecyclerViewAdapter.ViewHolder> {
    private List<JsonAssetCaseHistory> mDataset;
    private OnItemClickListener mListener;
    private Context mContext;

    public interface OnItemClickListener {
        void onItemClick(JsonAssetCaseHistory job, int position);
    }

    // Provide a suitable constructor (depends on the kind of dataset)
    public AssetHistoryViewRecyclerViewAdapter(List<JsonAssetCaseHistory> myDataset, Context context, OnItemClickListener listener) {

        mDataset = myDataset;
        mContext = context;
        mListener = listener;
    }

    // Create new views (invoked by the layout manager)
    @Override
    public AssetHistoryViewRecyclerViewAdapter.ViewHolder onCreateViewHolder(ViewGroup parent,
            int viewType) {
        // create a new view
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.recycler_view_asset_history_item, parent, false);

        ViewHolder vh = new ViewHolder(v);
        return vh;
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        // - get element from your dataset at this position
        // - replace the contents of the view with that element
        final JsonAssetCaseHistory e = mDataset.get(position);

        holder.lblStatus.setText(e.status);
        holder.lblCaseType.setText(e.caseType);
        holder.lblDescription.setText(e.remarks);
        holder.lblSchedule.setText(e.createdDateText);

        holder.bind(e, position, mListener);
    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        return mDataset.size();
    }

    // Provide a reference to the views for each data item
    // Complex data items may need more than one view per item, and
    // you provide access to all the views for a data item in a view holder
    public class ViewHolder extends RecyclerView.ViewHolder {
        public final LinearLayout container;
        public final TextView lblStatus;
        public final TextView lblCaseType;
        public final TextView lblSchedule;
        public final TextView lblDescription;
        public ViewHolder(View v) {
            super(v);

            container = (LinearLayout)v.findViewById(R.id.container);
            lblCaseType = (TextView)v.findViewById(R.id.label_case_type);
            lblSchedule = (TextView)v.findViewById(R.id.label_schedule);
            lblDescription = (TextView)v.findViewById(R.id.label_description);
            lblStatus = (TextView)v.findViewById(R.id.lbl_status);
        }

        /**
         * The position is read from the adapter at click time, so it follows inserts, removals and moves.
         */
        public void bind(final JsonAssetCaseHistory item, final int position, final OnItemClickListener listener) {
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    final int currentPosition = getAdapterPosition();
                    if (currentPosition != RecyclerView.NO_POSITION) {
                        listener.onItemClick(item, currentPosition);
                    }
                }
            });
        }
    }

    public List<JsonAssetCaseHistory> getItems() {
        return mDataset;
    }

    public void addItem(int position, JsonAssetCaseHistory model) {
        mDataset.add(position, model);
        notifyItemInserted(position);
    }

    public void removeItem(int position) {
        mDataset.remove(position);
        notifyItemRemoved(position);
    }

    public void moveItem(int fromPosition, int toPosition) {
        // The item is removed before it is inserted, so toPosition is an index in the list after
        // removal.
        final JsonAssetCaseHistory model = mDataset.remove(fromPosition);
        mDataset.add(toPosition, model);
        notifyItemMoved(fromPosition, toPosition);
    }

    /**
     * The order matters. Removals leave only kept items, additions insert the new ones, and moves
     * then fix the order. Matching uses equals().
     */
    public void animateTo(List<JsonAssetCaseHistory> models) {
        applyAndAnimateRemovals(models);
        applyAndAnimateAdditions(models);
        applyAndAnimateMovedItems(models);
    }

    private void applyAndAnimateRemovals(List<JsonAssetCaseHistory> newModels) {
        // Walking backward means removing item i never shifts an index that is still to be
        // visited.
        for (int i = mDataset.size() - 1; i >= 0; i--) {
            final JsonAssetCaseHistory model = mDataset.get(i);
            if (!newModels.contains(model)) {
                removeItem(i);
            }
        }
    }

    private void applyAndAnimateAdditions(List<JsonAssetCaseHistory> newModels) {
        // New items are inserted at their index in newModels. This may not be final until the move
        // pass runs.
        for (int i = 0, count = newModels.size(); i < count; i++) {
            final JsonAssetCaseHistory model = newModels.get(i);
            if (!mDataset.contains(model)) {
                addItem(i, model);
            }
        }
    }

    private void applyAndAnimateMovedItems(List<JsonAssetCaseHistory> newModels) {
        // Working from the last target position down, each model is moved into its final index.
        for (int toPosition = newModels.size() - 1; toPosition >= 0; toPosition--) {
            final JsonAssetCaseHistory model = newModels.get(toPosition);
            // indexOf uses equals(), so duplicate entries match the first occurrence.
            final int fromPosition = mDataset.indexOf(model);
            if (fromPosition >= 0 && fromPosition != toPosition) {
                moveItem(fromPosition, toPosition);
            }
        }
    }
}
