/*
 * Shows one card per work-order process, holding its name, its total logged time and a table with
 * one row per technician's time log. Each card's table rows are built in code at bind time by
 * AddTableRow, using the context given to the constructor. The list is fixed at construction, and
 * there is no filtering or click handling.
 */
package rms.printdaily.com.recipeapp.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import rms.printdaily.com.recipeapp.R;
import rms.printdaily.com.recipeapp.object.JsonWorkOrderTimeLogSummary;
import rms.printdaily.com.recipeapp.object.JsonWorkOrderTimeLogSummaryUser;

public class WorkOrderTimeLogAdapter
        extends RecyclerView.Adapter<WorkOrderTimeLogAdapter.ViewHolder> {
    public class ViewHolder extends RecyclerView.ViewHolder {

        public final RelativeLayout container;
        public final TextView lblProcessName;
        public final TextView lblTotalTime;
        public final TableLayout tableTimeLog;

        public ViewHolder(View v) {
            super(v);

            container = v.findViewById(R.id.container);
            tableTimeLog = v.findViewById(R.id.table_timelog);
            lblProcessName = v.findViewById(R.id.label_process_name);
            lblTotalTime = v.findViewById(R.id.label_total_time);
        }
    }

    private Context mContext;
    private List<JsonWorkOrderTimeLogSummary> mDataset;

    public WorkOrderTimeLogAdapter(List<JsonWorkOrderTimeLogSummary> myDataset,
                                  Context context) {
        this.mContext = context;
        this.mDataset = myDataset;
    }


    @Override
    public WorkOrderTimeLogAdapter.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                               int viewType) {
        // create a new view
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.recycler_view_workorder_timelog, parent, false);
        WorkOrderTimeLogAdapter.ViewHolder vs = new WorkOrderTimeLogAdapter.ViewHolder(v);
        return vs;
    }

    @Override
    public void onBindViewHolder(WorkOrderTimeLogAdapter.ViewHolder holder, final int position) {
        // - get element from your dataset at this position
        // - replace the contents of the view with that element
        final JsonWorkOrderTimeLogSummary item = mDataset.get(position);

        holder.lblProcessName.setText(item.processName);
        // Hours and minutes are joined without padding, so 2 and 5 show as "2h 5m".
        holder.lblTotalTime.setText(item.totalHour + "h " + item.totalMinute + "m");

        // Rows added for the holder's previous item are removed first, since holders are reused.
        holder.tableTimeLog.removeAllViews();
        // Adds one row per technician in list order. An empty technician list leaves the table
        // with no rows, because it was just cleared.
        for(JsonWorkOrderTimeLogSummaryUser logUser : item.technicians){
            TableRow tableRow = AddTableRow(logUser);
            holder.tableTimeLog.addView(tableRow);
        }
    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        return mDataset.size();
    }

    /**
     * Returns the list given to the constructor, which is also the list being shown.
     */
    public List<JsonWorkOrderTimeLogSummary> getItems() {
        return mDataset;
    }

    /**
     * Builds one table row with two cells: the upper-cased username, and the time span with its
     * total. Each cell gets width 0 and a weight, so the row's width is split by weight alone, 1
     * to 1.5. That gives the name 1/2.5 = 40% of the width and the time 60%.
     */
    private TableRow AddTableRow(JsonWorkOrderTimeLogSummaryUser timeLog) {

        TableRow row = new TableRow(mContext);

        TableRow.LayoutParams rowParams = new TableRow.LayoutParams(
                TableRow.LayoutParams.MATCH_PARENT);

        TableRow.LayoutParams nameParams = new TableRow.LayoutParams(
                TableRow.LayoutParams.WRAP_CONTENT,
                TableRow.LayoutParams.FILL_PARENT);
        nameParams.width = 0;
        nameParams.weight = 1.0f;

        TableRow.LayoutParams timeParams = new TableRow.LayoutParams(
                TableRow.LayoutParams.WRAP_CONTENT,
                TableRow.LayoutParams.FILL_PARENT);
        timeParams.width = 0;
        timeParams.weight = 1.5f;

        row.setLayoutParams(rowParams);

        TextView tvName = new TextView(mContext);
        TextView tvTime = new TextView(mContext);

        // Set layout params
        tvName.setLayoutParams(nameParams);
        tvTime.setLayoutParams(timeParams);
        // Set Padding
        tvName.setPadding(5,5,5,5);
        tvTime.setPadding(5,5,5,5);

        tvName.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        tvTime.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        // Set background
        tvName.setBackgroundResource(R.drawable.button_white_square);
        tvTime.setBackgroundResource(R.drawable.button_white_square);
        // Set item values
        tvName.setText(timeLog.username.toUpperCase());
        // The time cell has three lines: start, then end, then the total. For example, start
        // "08:00", end "10:30", 2 hours and 30 minutes give "08:00 ~\n10:30\nTotal: 2h 30m".
        tvTime.setText(timeLog.startTime + " ~\n" + timeLog.endTime + "\nTotal: " + timeLog.totalHour + "h " + timeLog.totalMinute + "m");
        // Add to row
        row.addView(tvName);
        row.addView(tvTime);

        return row;
    }
}
