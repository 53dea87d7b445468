/*
 * Shows work-order processes in a RecyclerView, each row giving the process name, its technicians
 * one per line, and its time logs with their start text. The adapter holds the full list and a
 * filtered view of it, which starts as the same list passed to the constructor. Binding, counting
 * and getItems all read the filtered view. getFilter narrows that view by a case-insensitive
 * substring of the process name and swaps it in on publish, and tapping a row hands that row's
 * process and position to the listener given at construction.
 */
package rms.printdaily.com.recipeapp.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filterable;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import rms.printdaily.com.recipeapp.R;
import rms.printdaily.com.recipeapp.object.JsonWorkOrderProcess;
import rms.printdaily.com.recipeapp.object.JsonWorkOrderTechnician;
import rms.printdaily.com.recipeapp.object.JsonWorkOrderTimeLog;

public class WorkOrderProcessAdapter
        extends RecyclerView.Adapter<WorkOrderProcessAdapter.ViewHolder>
        implements Filterable {
    public class ViewHolder extends RecyclerView.ViewHolder {

        public final RelativeLayout container;
        public final TextView lblProcessName;
        public final TextView lblTechnicians;
        public final TextView lblTimeLogs;

        public ViewHolder(View v) {
            super(v);

            container = v.findViewById(R.id.container);
            lblProcessName = v.findViewById(R.id.label_process_name);
            lblTechnicians = v.findViewById(R.id.label_technicians);
            lblTimeLogs = v.findViewById(R.id.label_timelogs);
        }

        /**
         * The click listener is replaced on every bind, so a reused holder reports the item and
         * position it was last bound to rather than an earlier one.
         */
        public void bind(final JsonWorkOrderProcess item, final int position, final OnItemClickListener listener) {
            this.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onItemClick(item, position);
                }
            });
        }
    }

    private Context mContext;

    public interface OnItemClickListener {
        void onItemClick(JsonWorkOrderProcess item, int position);
    }

    private OnItemClickListener mListener;

    /**
     * mDataset is the full list that filtering always searches. mDatasetFiltered is what the list
     * shows, and it can be the very same list object, as it is right after construction or after
     * filtering with an empty query.
     */
    private List<JsonWorkOrderProcess> mDataset,
                                       mDatasetFiltered;

    public WorkOrderProcessAdapter(List<JsonWorkOrderProcess> myDataset,
                                  Context context,
                                   OnItemClickListener listener) {
        this.mContext = context;
        this.mListener = listener;
        this.mDataset = myDataset;
        this.mDatasetFiltered = myDataset;
    }


    @Override
    public WorkOrderProcessAdapter.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                               int viewType) {
        // create a new view
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.recycler_view_workorder_process, parent, false);
        WorkOrderProcessAdapter.ViewHolder vs = new WorkOrderProcessAdapter.ViewHolder(v);
        return vs;
    }

    @Override
    public void onBindViewHolder(WorkOrderProcessAdapter.ViewHolder holder, final int position) {
        // - get element from your dataset at this position
        // - replace the contents of the view with that element
        final JsonWorkOrderProcess item = mDatasetFiltered.get(position);

        // Builds one username per line, and the trim then drops the trailing newline, so
        // technicians A and B give "A\nB\n" and then "A\nB".
        String technicianNames = "";
        for (JsonWorkOrderTechnician tech : item.technicians) {
            technicianNames += tech.username + "\n";
        }
        technicianNames = technicianNames.trim();
        // Visibility is set in both branches because holders are reused: a label hidden for a
        // process with no technicians must be shown again when the holder later binds a process
        // that has some.
        if(item.technicians.size() == 0)
            holder.lblTechnicians.setVisibility(View.GONE);
        else
            holder.lblTechnicians.setVisibility(View.VISIBLE);


        String timeLogNames = "";

        // Each log becomes an upper-cased username followed by its start text in parentheses, one
        // per line, trimmed the same way as the technician names.
        for (JsonWorkOrderTimeLog timeLog : item.timeLogs) {
            timeLogNames += timeLog.username.toUpperCase() + " (Start: " + timeLog.startTimeText + ")" + "\n";
        }
        timeLogNames = timeLogNames.trim();
        if(item.timeLogs.size() == 0)
            holder.lblTimeLogs.setVisibility(View.GONE);
        else
            holder.lblTimeLogs.setVisibility(View.VISIBLE);


        holder.lblProcessName.setText(item.processName);
        holder.lblTechnicians.setText(technicianNames);
        holder.lblTimeLogs.setText(timeLogNames);
        holder.bind(item, position, mListener);
    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        // Counts the filtered view rather than the full list, so the row count matches the list
        // that onBindViewHolder indexes into.
        return mDatasetFiltered.size();
    }

    @Override
    public android.widget.Filter getFilter() {
        // android.widget.Filter runs performFiltering on a worker thread and publishResults on the
        // main thread, so the list swap and notify happen where the RecyclerView may be touched.
        return new android.widget.Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {
                String charString = charSequence.toString();
                List<JsonWorkOrderProcess> result;
                // An empty query restores the full list itself, not a copy. Otherwise each row
                // whose lower-cased name contains the lower-cased query is kept in its original
                // order, so the query "Cut" keeps both "Die Cutting" and "cut sheet".
                if (charString.isEmpty()) {
                    result = mDataset;
                } else {
                    List<JsonWorkOrderProcess> filteredList = new ArrayList<>();
                    for (JsonWorkOrderProcess row : mDataset) {

                        // case-insensitive match on the process name
                        if (row.processName.toLowerCase().contains(charString.toLowerCase())) {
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
                // With no result values the list shows empty. Either way notifyDataSetChanged
                // redraws every row, since old positions no longer line up with the new list.
                if (filterResults != null && filterResults.values != null) {
                    mDatasetFiltered = (List<JsonWorkOrderProcess>) filterResults.values;
                    notifyDataSetChanged();
                } else {
                    mDatasetFiltered = new ArrayList<>();
                    notifyDataSetChanged();
                }
            }
        };
    }

    /**
     * Returns the filtered view, whose indices match the positions passed to the click listener.
     */
    public List<JsonWorkOrderProcess> getItems() {
        return mDatasetFiltered;
    }
}
