package rms.printdaily.com.recipeapp.adapter;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import rms.printdaily.com.recipeapp.R;
import rms.printdaily.com.recipeapp.object.JsonAssetMaintenanceSchedules;

/**
 * Compact schedule row showing date, description and status. Unlike the list adapter it has no
 * filter and never hides rows.
 */
public class AssetScheduleViewRecyclerViewAdapter extends RecyclerView.Adapter<AssetScheduleViewRecyclerViewAdapter.ViewHolder> {

    private List<JsonAssetMaintenanceSchedules> mDataset;
    private AssetScheduleViewRecyclerViewAdapter.OnItemClickListener mListener;
    private Context mContext;

        // Provide a suitable constructor (depends on the kind of dataset)
        public AssetScheduleViewRecyclerViewAdapter(List<JsonAssetMaintenanceSchedules> myDataset, Context context, OnItemClickListener listener) {
            mDataset = myDataset;
            mContext = context;
            mListener = listener;
        }

        // Provide a reference to the views for each data item
        // Complex data items may need more than one view per item, and
        // you provide access to all the views for a data item in a view holder
        public class ViewHolder extends RecyclerView.ViewHolder {

            public final LinearLayout container;
            public final TextView lblSchedule;
            public final TextView lblDescription;
            public final TextView lblStatus;
            private final ColorStateList defaultStatusColors;

            public ViewHolder(View view) {
                super(view);
                container = (LinearLayout) view.findViewById(R.id.container);
                lblSchedule = (TextView) view.findViewById(R.id.label_schedule);
                lblDescription = (TextView) view.findViewById(R.id.label_description);
                lblStatus = (TextView) view.findViewById(R.id.lbl_status);
                defaultStatusColors = lblStatus.getTextColors();
            }

            /**
             * Replaces the click listener on each bind. The callback gets the item and the
             * position captured at this bind.
             */
            public void bind(final JsonAssetMaintenanceSchedules item, final int position, final OnItemClickListener clickListener) {

                // Listen for when the element has been touched
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        clickListener.onItemClick(item, position);
                    }
                });
            }
        }

        public interface OnItemClickListener {
            void onItemClick(JsonAssetMaintenanceSchedules item, int position);
        }

        // Create new views (invoked by the layout manager)
        @Override
        public AssetScheduleViewRecyclerViewAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // create a new view
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.recycler_view_asset_schedule_item, parent, false);

            AssetScheduleViewRecyclerViewAdapter.ViewHolder vh = new AssetScheduleViewRecyclerViewAdapter.ViewHolder(view);
            return vh;
        }

        // Replace the contents of a view (invoked by the layout manager)
        @Override
        public void onBindViewHolder(AssetScheduleViewRecyclerViewAdapter.ViewHolder holder, int position) {
            // get element from your dataset at this position
            // replace the contents of the view with that element
            final JsonAssetMaintenanceSchedules schedules = mDataset.get(position);

            holder.lblSchedule.setText(schedules.scheduleDateText);
            holder.lblDescription.setText(schedules.description);
            holder.lblStatus.setText(schedules.status);

            // Status is compared after lowercasing, so any casing of the three values matches.
            // Other statuses get the layout's original color.
            if(schedules.status.toLowerCase().equals("overdue")) {
                holder.lblStatus.setTextColor(Color.rgb(255,240,0));
            }
            else if(schedules.status.toLowerCase().equals("completed")){ holder.lblStatus.setTextColor(Color.rgb(0,181,4));
            }
            else if(schedules.status.toLowerCase().equals("active"))
                holder.lblStatus.setTextColor(Color.BLUE);
            else
                holder.lblStatus.setTextColor(holder.defaultStatusColors);

            holder.bind(schedules, position, mListener);
        }

        // Return the size of your dataset (invoked by the layout manager)
        @Override
        public int getItemCount() {
            return mDataset.size();
        }

        public List<JsonAssetMaintenanceSchedules> getItems() {return mDataset;}

        /**
         * Inserts and notifies together. The position may equal the size to append; beyond that
         * the List call throws.
         */
        public void addItem(int position, JsonAssetMaintenanceSchedules model) {
            mDataset.add(position, model);
            notifyItemInserted(position);
        }

        /**
         * Removes and notifies together; the position must be an existing index.
         */
        public void removeItem(int position) {
            mDataset.remove(position);
            notifyItemRemoved(position);
        }

        /**
         * Remove-then-add moves the model to toPosition in the shortened list. The adapter reports
         * this as a single move.
         */
        public void moveItem(int fromPosition, int toPosition) {
            final JsonAssetMaintenanceSchedules model = mDataset.remove(fromPosition);
            mDataset.add(toPosition, model);
            notifyItemMoved(fromPosition, toPosition);
        }

        /**
         * Turns the current list into models with animated steps: removals, then additions, then
         * moves. Identity is decided by the models' equals.
         */
        public void animateTo(List<JsonAssetMaintenanceSchedules> models) {
            applyAndAnimateRemovals(models);
            applyAndAnimateAdditions(models);
            applyAndAnimateMovedItems(models);
        }

        /**
         * Iterates backwards so each removal leaves the unvisited lower indices unchanged.
         */
        private void applyAndAnimateRemovals(List<JsonAssetMaintenanceSchedules> newModels) {
            for (int i = mDataset.size() - 1; i >= 0; i--) {
                final JsonAssetMaintenanceSchedules model = mDataset.get(i);
                if (!newModels.contains(model)) {
                    removeItem(i);
                }
            }
        }

        /**
         * After removals, every model ahead of index i is already present. Inserting a missing one
         * at i places it where newModels has it.
         */
        private void applyAndAnimateAdditions(List<JsonAssetMaintenanceSchedules> newModels) {
            for (int i = 0, count = newModels.size(); i < count; i++) {
                final JsonAssetMaintenanceSchedules model = newModels.get(i);
                if (!mDataset.contains(model)) {
                    addItem(i, model);
                }
            }
        }

        /**
         * Places models from the end backwards. A model not found (-1) or already in place is left
         * alone.
         */
        private void applyAndAnimateMovedItems(List<JsonAssetMaintenanceSchedules> newModels) {
            for (int toPosition = newModels.size() - 1; toPosition >= 0; toPosition--) {
                final JsonAssetMaintenanceSchedules model = newModels.get(toPosition);
                final int fromPosition = mDataset.indexOf(model);
                if (fromPosition >= 0 && fromPosition != toPosition) {
                    moveItem(fromPosition, toPosition);
                }
            }
        }
}
