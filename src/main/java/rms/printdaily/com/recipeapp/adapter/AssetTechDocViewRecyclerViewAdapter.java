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
import rms.printdaily.com.recipeapp.object.JsonAssetTechnicalDocuments;

/**
 * Shows technical documents for an asset. The list passed in is kept as-is, so addItem,
 * removeItem, moveItem and animateTo change the caller's list too.
 */
public class AssetTechDocViewRecyclerViewAdapter extends RecyclerView.Adapter<AssetTechDocViewRecyclerViewAdapter.ViewHolder> {

    private List<JsonAssetTechnicalDocuments> mDataset;
    private Context mContext;
    private OnItemClickListener mListener;

    // Interface
    public interface OnItemClickListener {

        void onItemClick(JsonAssetTechnicalDocuments item, int position);
    }

    // Provide a reference to the views for each data item
    // Complex data items may need more than one view per item, and
    // you provide access to all the views for a data item in a view holder
    public class ViewHolder extends RecyclerView.ViewHolder {

        public final LinearLayout container;
        public final TextView lblFileType;
        public final TextView lblFileName;
        public final TextView lblDescription;

        public ViewHolder(View v) {
            super(v);

            container = (LinearLayout) v.findViewById(R.id.container);
            lblFileType = (TextView) v.findViewById(R.id.label_file_type);
            lblFileName = (TextView) v.findViewById(R.id.label_file_name);
            lblDescription = (TextView) v.findViewById(R.id.label_description);
        }

        /**
         * The click hands back the item and position as of this bind; the listener is called
         * without a null check, so one must be supplied.
         */
        public void bind(final JsonAssetTechnicalDocuments item, final int position, final OnItemClickListener listener) {

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onItemClick(item, position);
                }
            });
        }
    }

    // Provide a suitable constructor (depends on the kind of dataset)
    public AssetTechDocViewRecyclerViewAdapter(List<JsonAssetTechnicalDocuments> myDataset, Context context, OnItemClickListener listener) {

        mDataset = myDataset;
        mContext = context;
        mListener = listener;
    }

    // Create new views (invoked by the layout manager)
    @Override
    public AssetTechDocViewRecyclerViewAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // create a new view
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_view_asset_tech_doc_item, parent, false);
        ViewHolder vh = new ViewHolder(v);
        return vh;
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // - get element from your dataset at this position
        // - replace the contents of the view with that element
        final JsonAssetTechnicalDocuments jsonItem = mDataset.get(position);
        holder.lblFileName.setText(jsonItem.filename);
        holder.lblFileType.setText(jsonItem.fileType);
        holder.lblDescription.setText(jsonItem.description);
        holder.bind(jsonItem, position, mListener);
    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        return mDataset.size();
    }



    public List<JsonAssetTechnicalDocuments> getItems() {

        return mDataset;
    }

    /**
     * position must lie in 0..size. The list changes before the notify call, so RecyclerView sees
     * a count that matches the insert.
     */
    public void addItem(int position, JsonAssetTechnicalDocuments item) {

        mDataset.add(position, item);
        notifyItemInserted(position);
    }

    public void removeItem(int position) {

        mDataset.remove(position);
        notifyItemRemoved(position);
    }

    /**
     * Removing first shifts the later items. For example, [A,B,C] with move(0,2) becomes [B,C] and
     * then [B,C,A].
     */
    public void moveItem(int fromPosition, int toPosition) {

        final JsonAssetTechnicalDocuments item = mDataset.remove(fromPosition);

        mDataset.add(toPosition, item);
        notifyItemMoved(fromPosition, toPosition);
    }

    /**
     * The order matters. Removals come first, so the list holds only items in models. Then
     * additions make the sets equal, and moves fix the order. Items are matched with equals via
     * contains and indexOf.
     */
    public void animateTo(List<JsonAssetTechnicalDocuments> models) {

        applyAndAnimateRemovals(models);

        applyAndAnimateAdditions(models);

        applyAndAnimateMovedItems(models);
    }

    private void applyAndAnimateRemovals(List<JsonAssetTechnicalDocuments> newModels) {

        // This walks backwards so that removing index i does not shift the indices still to be
        // checked.
        for (int i = mDataset.size() - 1; i >= 0; i--) {

            final JsonAssetTechnicalDocuments model = mDataset.get(i);

            if (!newModels.contains(model)) {

                removeItem(i);
            }
        }
    }

    private void applyAndAnimateAdditions(List<JsonAssetTechnicalDocuments> newModels) {

        // Each earlier item of newModels is already present, so i never exceeds the size when no
        // duplicates exist.
        for (int i = 0, count = newModels.size(); i < count; i++) {

            final JsonAssetTechnicalDocuments model = newModels.get(i);

            if (!mDataset.contains(model)) {

                addItem(i, model);
            }
        }
    }

    private void applyAndAnimateMovedItems(List<JsonAssetTechnicalDocuments> newModels) {

        // This walks backwards, so slots above toPosition already hold their final items. With
        // equal sets and no duplicates, fromPosition is then at most toPosition and the settled
        // slots never move.
        for (int toPosition = newModels.size() - 1; toPosition >= 0; toPosition--) {

            final JsonAssetTechnicalDocuments model = newModels.get(toPosition);

            final int fromPosition = mDataset.indexOf(model);

            if (fromPosition >= 0 && fromPosition != toPosition) {

                moveItem(fromPosition, toPosition);
            }
        }
    }
}
