/*
 * Displays maintenance schedules with colored overdue and status labels, filters them by text by
 * hiding rows in place, and can reshape its list with animated removals, insertions and moves.
 * Filtering never removes items: filter and reset set each schedule's visibility flag and call
 * notifyItemChanged, and onBindViewHolder turns a hidden flag into a zero-height GONE row.
 * animateTo merges a target list into the held one in three passes (removals, then additions, then
 * moves). Each pass goes through addItem, removeItem or moveItem, so every change is reported to
 * the RecyclerView. The held list is the caller's own and is edited in place.
 */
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

public class AssetScheduleListRecyclerViewAdapter extends RecyclerView.Adapter<AssetScheduleListRecyclerViewAdapter.ViewHolder> {

        private List<JsonAssetMaintenanceSchedules> mDataset;
        private AssetScheduleListRecyclerViewAdapter.OnItemClickListener mListener;
        private Context mContext;

        // Provide a suitable constructor (depends on the kind of dataset)
        public AssetScheduleListRecyclerViewAdapter(List<JsonAssetMaintenanceSchedules> myDataset, Context context, OnItemClickListener listener) {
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
            public final TextView lblAssetName;
            public final TextView lblOverdue;
            public final TextView lblSupplierName;
            public final TextView lblSerialNo;
            public final TextView lblBranchName;
            /**
             * Original label colors from the layout, captured once per holder so that a recycled
             * row tinted red, cyan or a status color can be restored.
             */
            private final ColorStateList defaultOverdueColors;
            private final ColorStateList defaultStatusColors;

            public ViewHolder(View view) {
                super(view);
                container = (LinearLayout) view.findViewById(R.id.container);
                lblSchedule = (TextView) view.findViewById(R.id.label_schedule);
                lblDescription = (TextView) view.findViewById(R.id.label_description);
                lblStatus = (TextView) view.findViewById(R.id.lbl_status);
                lblAssetName = (TextView) view.findViewById(R.id.label_asset_name);
                lblSupplierName = (TextView) view.findViewById(R.id.label_supplier_name);
                lblBranchName = (TextView) view.findViewById(R.id.lbl_branch_name);
                lblSerialNo = (TextView) view.findViewById(R.id.label_serial_no);
                lblOverdue = (TextView) view.findViewById(R.id.label_overdue);
                defaultOverdueColors = lblOverdue.getTextColors();
                defaultStatusColors = lblStatus.getTextColors();
            }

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
        public AssetScheduleListRecyclerViewAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // create a new view
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.recycler_view_asset_schedule_item_extended, parent, false);

            AssetScheduleListRecyclerViewAdapter.ViewHolder vh = new AssetScheduleListRecyclerViewAdapter.ViewHolder(view);
            return vh;
        }

        // Replace the contents of a view (invoked by the layout manager)
        @Override
        public void onBindViewHolder(AssetScheduleListRecyclerViewAdapter.ViewHolder holder, int position) {
            // get element from your dataset at this position
            // replace the contents of the view with that element
            final JsonAssetMaintenanceSchedules schedules = mDataset.get(position);

            holder.lblSchedule.setText(schedules.scheduleDateText);
            holder.lblDescription.setText(schedules.description);
            holder.lblSupplierName.setText(schedules.supplierName);
            holder.lblAssetName.setText(schedules.assetName);
            holder.lblBranchName.setText("Branch: " + schedules.branchName);
            holder.lblSerialNo.setText("S/N: " + schedules.serialNo);
            // The sign is dropped for display and only the color shows direction: -3 gives "(3
            // Days)", 1 gives "(1 Day)" and 0 gives "(0 Days)".
            holder.lblOverdue.setText("(" + Math.abs(schedules.overDueDay) + " " + (Math.abs(schedules.overDueDay) == 1 ? "Day" : "Days") + ")");
            // status must be non-null, since the color logic below lowercases it.
            holder.lblStatus.setText(schedules.status);

            // Negative days are red and 1 to 7 are cyan. For 0 or 8 and above the layout's
            // original color is restored.
            if(schedules.overDueDay < 0)
                holder.lblOverdue.setTextColor(Color.RED);
            else if(schedules.overDueDay > 0 && schedules.overDueDay < 8)
                holder.lblOverdue.setTextColor(Color.CYAN);
            else
                holder.lblOverdue.setTextColor(holder.defaultOverdueColors);

            // Status is matched case-insensitively, so "Overdue" and "OVERDUE" both match.
            // Statuses other than these three get the layout's original color.
            if(schedules.status.toLowerCase().equals("overdue")) {
                holder.lblStatus.setTextColor(Color.rgb(255,240,0));
            }
            else if(schedules.status.toLowerCase().equals("completed")){ holder.lblStatus.setTextColor(Color.rgb(0,181,4));
            }
            else if(schedules.status.toLowerCase().equals("active"))
                holder.lblStatus.setTextColor(Color.BLUE);
            else
                holder.lblStatus.setTextColor(holder.defaultStatusColors);

            ViewGroup.LayoutParams params = holder.container.getLayoutParams();
            ViewGroup.MarginLayoutParams mlp3 = (ViewGroup.MarginLayoutParams) holder.container.getLayoutParams();

            // Both branches set height and visibility on every bind because holders are recycled.
            // A hidden row needs height 0 as well as GONE so it leaves no gap, and a shown row
            // must get WRAP_CONTENT back.
            if(schedules.isVisible) {
                params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                holder.container.setLayoutParams(params);
                holder.container.setVisibility(View.VISIBLE);
            }
            else {
                params.height = 0;
                holder.container.setLayoutParams(params);
                holder.container.setVisibility(View.GONE);
            }

                // The click callback carries the position as bound. A GONE row still gets the
                // listener but cannot be tapped while hidden.
                holder.bind(schedules, position, mListener);
        }

        // Return the size of your dataset (invoked by the layout manager)
        @Override
        public int getItemCount() {
            return mDataset.size();
        }

        public List<JsonAssetMaintenanceSchedules> getItems() {return mDataset;}

        /**
         * The query matches case-insensitively as a substring of supplier name, asset name,
         * description or branch name, and an empty query matches every row. All four fields must
         * be non-null, or the check throws.
         */
        public void filter(String text) {
            text = text.toLowerCase();

            for(int i = 0; i <mDataset.size(); i++) {
                JsonAssetMaintenanceSchedules schedule = mDataset.get(i);

                if (schedule.supplierName.toLowerCase().contains(text) || schedule.assetName.toLowerCase().contains(text) || schedule.description.toLowerCase().contains(text) || schedule.branchName.toLowerCase().contains(text)) {
                    schedule.setVisibility(true);
                }
                else {
                    schedule.setVisibility(false);
                }
                // Every row is marked changed whether or not its flag flipped, so each bound
                // holder is rebound and picks up its new height and visibility.
                notifyItemChanged(i);

                mDataset.set(i, schedule);
            }

            animateTo(mDataset);
        }

        /**
         * Makes every schedule visible again, with the same per-row change notifications as
         * filter.
         */
        public void reset(){
            for(int i = 0; i <mDataset.size(); i++) {
                JsonAssetMaintenanceSchedules schedule = mDataset.get(i);

                schedule.setVisibility(true);

                notifyItemChanged(i);

                mDataset.set(i, schedule);
            }

            animateTo(mDataset);
        }

        /**
         * position must be from 0 to the current size. The insertion is reported so the
         * RecyclerView can animate it.
         */
        public void addItem(int position, JsonAssetMaintenanceSchedules model) {
            mDataset.add(position, model);
            notifyItemInserted(position);
        }

        public void removeItem(int position) {
            mDataset.remove(position);
            notifyItemRemoved(position);
        }

        /**
         * Removing and then inserting at toPosition in the shortened list matches what
         * notifyItemMoved expects; for example, [A,B,C] moving 0 to 2 gives [B,C,A].
         */
        public void moveItem(int fromPosition, int toPosition) {
            final JsonAssetMaintenanceSchedules model = mDataset.remove(fromPosition);
            mDataset.add(toPosition, model);
            notifyItemMoved(fromPosition, toPosition);
        }

        /**
         * The order of the passes matters. For current [A,B,C] and target [C,A,D], removals drop B
         * to give [A,C]. Additions insert D at index 2 to give [A,C,D]. Moves then take A from 0
         * to 1 to give [C,A,D].
         */
        public void animateTo(List<JsonAssetMaintenanceSchedules> models) {
            applyAndAnimateRemovals(models);
            applyAndAnimateAdditions(models);
            applyAndAnimateMovedItems(models);
        }

        private void applyAndAnimateRemovals(List<JsonAssetMaintenanceSchedules> newModels) {
            // The loop walks from the end so that removing an item does not shift indexes still to
            // be visited. Membership in the target list uses the model's equals.
            for (int i = mDataset.size() - 1; i >= 0; i--) {
                final JsonAssetMaintenanceSchedules model = mDataset.get(i);
                if (!newModels.contains(model)) {
                    removeItem(i);
                }
            }
        }

        private void applyAndAnimateAdditions(List<JsonAssetMaintenanceSchedules> newModels) {
            // Each new model is inserted at its index in the target list, since after the removal
            // pass every earlier target item is already present. The move pass settles any
            // remaining order.
            for (int i = 0, count = newModels.size(); i < count; i++) {
                final JsonAssetMaintenanceSchedules model = newModels.get(i);
                if (!mDataset.contains(model)) {
                    addItem(i, model);
                }
            }
        }

        private void applyAndAnimateMovedItems(List<JsonAssetMaintenanceSchedules> newModels) {
            // Target positions are walked from the end, and any model found at another index is
            // moved there. Models that indexOf cannot find (-1) are skipped.
            for (int toPosition = newModels.size() - 1; toPosition >= 0; toPosition--) {
                final JsonAssetMaintenanceSchedules model = newModels.get(toPosition);
                final int fromPosition = mDataset.indexOf(model);
                if (fromPosition >= 0 && fromPosition != toPosition) {
                    moveItem(fromPosition, toPosition);
                }
            }
        }
}
