/*
 * Displays name/value property pairs in a RecyclerView and can update them in place with per-item
 * animations. animateTo turns the current list into a target list in three passes over mDataset:
 * removals, then insertions, then moves. Each pass goes through removeItem, addItem or moveItem,
 * which edit the list and send the matching fine-grained notify call. Items are matched with
 * contains and indexOf, so the equality of JsonAssetProperties decides which rows are kept. The
 * adapter edits the list passed to its constructor directly.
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
import rms.printdaily.com.recipeapp.object.JsonAssetProperties;

public class AssetPropertyViewRecyclerViewAdapter extends RecyclerView.Adapter<AssetPropertyViewRecyclerViewAdapter.ViewHolder>  {

    private List<JsonAssetProperties> mDataset;
    private Context mContext;
    private OnItemClickListener mListener;

    public interface OnItemClickListener {
        void onItemClick(JsonAssetProperties item, int position);
    }

    // Provide a suitable constructor (depends on the kind of dataset)
    public AssetPropertyViewRecyclerViewAdapter(List<JsonAssetProperties> myDataset, Context context,
                                       OnItemClickListener listener) {
        mDataset = myDataset;
        mContext = context;
        mListener = listener;
    }


    // Create new views (invoked by the layout manager)
    @Override
    public AssetPropertyViewRecyclerViewAdapter.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                                 int viewType) {
        // create a new view
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.recycler_view_asset_property_item, parent, false);

        return new AssetPropertyViewRecyclerViewAdapter.ViewHolder(v);
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(AssetPropertyViewRecyclerViewAdapter.ViewHolder holder, int position) {

        JsonAssetProperties aip  = mDataset.get(position);

        holder.lblName.setText(aip.name);
        holder.lblValue.setText(aip.value);

        holder.bind(aip, position, mListener);
    }

    @Override
    public int getItemCount() {
        return mDataset.size();
    }

    // Provide a reference to the views for each data item
    // Complex data items may need more than one view per item, and
    // you provide access to all the views for a data item in a view holder
    public class ViewHolder extends RecyclerView.ViewHolder {
        public final LinearLayout container;
        public final TextView lblName;
        public final TextView lblValue;


        public ViewHolder(View v) {
            super(v);
            container = (LinearLayout) v.findViewById(R.id.container);
            lblName= (TextView) v.findViewById(R.id.label_property_name);
            lblValue =(TextView)  v.findViewById(R.id.label_property_value);
        }

        public void bind(final JsonAssetProperties item, final int position, final OnItemClickListener listener) {
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read at click time, so taps stay correct after inserts,
                    // removals or moves. NO_POSITION means the holder is no longer tied to data,
                    // and the tap is ignored.
                    final int current = getAdapterPosition();
                    if (current != RecyclerView.NO_POSITION) {
                        listener.onItemClick(item, current);
                    }
                }
            });
        }
    }


    public List<JsonAssetProperties> getItems() {
        return mDataset;
    }

    /**
     * position must be between 0 and the current size, inclusive.
     */
    public void addItem(int position, JsonAssetProperties item) {
        mDataset.add(position, item);
        notifyItemInserted(position);
    }

    public void removeItem(int position) {
        mDataset.remove(position);
        notifyItemRemoved(position);
    }

    public void moveItem(int fromPosition, int toPosition) {
        // toPosition indexes the list after the removal, which matches how notifyItemMoved counts
        // positions.
        final JsonAssetProperties model = mDataset.remove(fromPosition);
        mDataset.add(toPosition, model);
        notifyItemMoved(fromPosition, toPosition);
    }

    /**
     * Order matters: removals run first so later indices refer only to surviving items. Example:
     * current [A,B,C], target [C,A,D]. Removals drop B, giving [A,C]; additions insert D at 2,
     * giving [A,C,D]; moves shift A from 0 to 1, giving [C,A,D].
     */
    public void animateTo(List<JsonAssetProperties> models) {
        applyAndAnimateRemovals(models);
        applyAndAnimateAdditions(models);
        applyAndAnimateMovedItems(models);
    }

    private void applyAndAnimateRemovals(List<JsonAssetProperties> newModels) {
        // Walks backward so that removing index i does not shift the indices still to be checked.
        for (int i = mDataset.size() - 1; i >= 0; i--) {
            final JsonAssetProperties model = mDataset.get(i);
            if (!newModels.contains(model)) {
                removeItem(i);
            }
        }
    }

    private void applyAndAnimateAdditions(List<JsonAssetProperties> newModels) {
        for (int i = 0, count = newModels.size(); i < count; i++) {
            final JsonAssetProperties model = newModels.get(i);
            // Inserts the item at its index in the target list; the move pass fixes any remaining
            // order.
            if (!mDataset.contains(model)) {
                addItem(i, model);
            }
        }
    }

    private void applyAndAnimateMovedItems(List<JsonAssetProperties> newModels) {
        // Walks the target list from the end, moving each item to its target index whenever it
        // sits somewhere else.
        for (int toPosition = newModels.size() - 1; toPosition >= 0; toPosition--) {
            final JsonAssetProperties model = newModels.get(toPosition);
            final int fromPosition = mDataset.indexOf(model);
            if (fromPosition >= 0 && fromPosition != toPosition) {
                moveItem(fromPosition, toPosition);
            }
        }
    }
}
