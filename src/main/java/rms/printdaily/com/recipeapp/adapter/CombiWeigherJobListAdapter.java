/*
 * Shows combi weigher jobs as rows with job number, status, hardware name, product, creator and
 * creation date, and lets the list be searched by hardware name or job number. RecyclerView builds
 * holders in onCreateViewHolder and fills them in onBindViewHolder from mDatasetFiltered, which
 * getItemCount and getItems also read. The Filter from getFilter always searches mDataset, and
 * publishResults replaces mDatasetFiltered and redraws, so the full list stays intact across
 * searches. A row click reports the job and its row index to the listener.
 */
package rms.printdaily.com.recipeapp.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import rms.printdaily.com.recipeapp.R;
import rms.printdaily.com.recipeapp.object.JsonCombiWeigherJobObject;

public class CombiWeigherJobListAdapter extends RecyclerView.Adapter<CombiWeigherJobListAdapter.ViewHolder> implements Filterable
{
    // Provide a reference to the views for each data item
    // Complex data items may need more than one view per item, and
    // you provide access to all the views for a data item in a view holder
    public  class ViewHolder extends RecyclerView.ViewHolder {

        public final RelativeLayout container;
        public final TextView lblJobNo;
        public final TextView lblStatus;
        public final TextView lblHardwareName;
        public final TextView lblProductName;
        public final TextView lblCreatedBy;
        public final TextView lblCreatedDate;

        public ViewHolder(View v) {
            super(v);
            container = v.findViewById(R.id.container);
            lblJobNo = (TextView) v.findViewById(R.id.lbl_job_no);
            lblStatus = (TextView) v.findViewById(R.id.lbl_job_status);
            lblHardwareName = (TextView) v.findViewById(R.id.lbl_hardware_name);
            lblProductName = (TextView) v.findViewById(R.id.lbl_product_name);
            lblCreatedBy = (TextView) v.findViewById(R.id.lbl_created_by);
            lblCreatedDate = (TextView) v.findViewById(R.id.lbl_created_date);
        }

        /**
         * The captured position is the row's index in mDatasetFiltered when bound, which differs
         * from the full list once a search is active.
         */
        public void bind(final JsonCombiWeigherJobObject item, final int position, final OnItemClickListener listener) {
            itemView.setOnClickListener(v -> listener.onItemClick(item, position));
        }
    }

    public interface OnItemClickListener {
        void onItemClick(JsonCombiWeigherJobObject item, int position);
    }

    /**
     * mDataset is the fixed source for searching. mDatasetFiltered is the shown list that every
     * adapter method reads and each filter pass replaces.
     */
    private List<JsonCombiWeigherJobObject> mDataset;
    private List<JsonCombiWeigherJobObject> mDatasetFiltered;
    private Context mContext;
    private OnItemClickListener mListener;

    // Provide a suitable constructor (depends on the kind of dataset)
    public CombiWeigherJobListAdapter(List<JsonCombiWeigherJobObject> myDataset, Context context, OnItemClickListener listener) {
        mContext = context;
        mListener = listener;
        mDataset = myDataset;
        // The two fields start as the same list object, so the caller's later edits to it show
        // until a search installs another list.
        mDatasetFiltered = myDataset;
    }

    // Create new views (invoked by the layout manager)
    @Override
    public CombiWeigherJobListAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // create a new view
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.rv_combiweigher_joblist, parent, false);

        CombiWeigherJobListAdapter.ViewHolder vh = new CombiWeigherJobListAdapter.ViewHolder(v);
        return vh;
    }

    @Override
    public void onBindViewHolder(CombiWeigherJobListAdapter.ViewHolder holder, int position) {

        JsonCombiWeigherJobObject job = mDatasetFiltered.get(position);

        holder.lblJobNo.setText(job.jobNo);
        holder.lblStatus.setText(job.status);
        holder.lblHardwareName.setText(job.hardwareName);
        holder.lblProductName.setText(job.productName);
        holder.lblCreatedBy.setText(job.createdBy);
        // The date text is shown as given, wrapped in brackets.
        holder.lblCreatedDate.setText("("+job.createdDateText+")");

        // Attach listener for item click
        holder.bind(job, position, mListener);
    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        return mDatasetFiltered.size();
    }

    @Override
    public Filter getFilter() {
        // performFiltering runs on a worker thread and publishResults on the UI thread, so the
        // adapter list is only swapped on the UI thread.
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {
                String search = charSequence.toString();
                List<JsonCombiWeigherJobObject> result;
                if (search.isEmpty()) {
                    // Clearing the search returns mDataset itself, making both fields the same
                    // list again.
                    result = mDataset;
                } else {
                    List<JsonCombiWeigherJobObject> tempfilteredList = new ArrayList<JsonCombiWeigherJobObject>();
                    // Both fields are matched without regard to case, and the else-if adds a job
                    // once even when both match: "cw1" matches hardware "CW1-Line" or job no
                    // "JOB-CW1".
                    for (JsonCombiWeigherJobObject data : mDataset) {
                        // Match the search text against the hardware name or the job no
                        if (data.hardwareName.toLowerCase().contains(search.toLowerCase())) {
                            tempfilteredList.add(data);
                        }
                        else if (data.jobNo.toLowerCase().contains(search.toLowerCase())) {
                            tempfilteredList.add(data);
                        }
                    }
                    result = tempfilteredList;
                }
                FilterResults filterResults = new FilterResults();
                filterResults.values = result;
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                // If no values come back, an empty list is shown rather than the previous rows.
                if (filterResults != null && filterResults.values != null) {
                    mDatasetFiltered = (List<JsonCombiWeigherJobObject>) filterResults.values;
                    notifyDataSetChanged();
                } else {
                    mDatasetFiltered = new ArrayList<>();
                    notifyDataSetChanged();
                }
            }
        };
    }

    /**
     * Returns the live list of jobs now shown, in shown order.
     */
    public List<JsonCombiWeigherJobObject> getItems() { return mDatasetFiltered; };
}
