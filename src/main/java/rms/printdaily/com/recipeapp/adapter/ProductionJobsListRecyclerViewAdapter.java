/*
 * Lists production jobs with a colour-coded status, and lets the user narrow the list either by
 * status or by a job-number search. The adapter holds the full list and a shown list; both
 * narrowing paths rebuild the shown list from the full one, so whichever runs last decides what is
 * visible. Binding fills job, product and document labels, reformats the job date, and hands the
 * row to the listener for clicks.
 */
package rms.printdaily.com.recipeapp.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import rms.printdaily.com.recipeapp.R;
import rms.printdaily.com.recipeapp.helper.HelperNumber;
import rms.printdaily.com.recipeapp.object.JsonProductionJobsObject;

public class ProductionJobsListRecyclerViewAdapter extends RecyclerView.Adapter<ProductionJobsListRecyclerViewAdapter.ViewHolder> implements Filterable {
    /**
     * spareDataset is the full list from the constructor; mainDataset is what is displayed and
     * what positions refer to.
     */
    private List<JsonProductionJobsObject> spareDataset, mainDataset;

    private OnItemClickListener mListener;
    private Context mContext;

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // create a new view
        View v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.recycler_view_production_jobs, parent, false);

        ViewHolder vh = new ViewHolder(v);
        return vh;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

        // - get element from your dataset at this position
        // - replace the contents of the view with that element

        final JsonProductionJobsObject object = mainDataset.get(position);



        holder.lblJobNo.setText(object.salesOrderNo);
        // This is the last write to lblJobNo in this method, so the label ends up showing jobNo.
        holder.lblJobNo.setText(object.jobNo);
        holder.lblcreateBy.setText(object.createdBy);

        holder.lblProductType.setText(object.productType);
        holder.lblProductName.setText(object.productName);

        holder.lblStatus.setText(object.status);
        holder.lblQuantitiy.setText(HelperNumber.Formatter(object.quantity, "#,##0.###") + " Batch");

        // The checks run in order and the first match wins: "IN PROGRESS" gets orange, "CANCELLED"
        // red, "COMPLETED" or "CONFIRMED" blue, and anything else black with the plain dashed
        // border.
        if(object.status.contains("PROGRESS")){
            holder.lblStatus.setTextColor(ContextCompat.getColor(mContext,R.color.warning));
            holder.lblStatus.setBackground(ContextCompat.getDrawable(mContext,R.drawable.border_dashline_orange));
        }else if(object.status.contains("CANCEL")){
            holder.lblStatus.setTextColor(ContextCompat.getColor(mContext,R.color.error));
            holder.lblStatus.setBackground(ContextCompat.getDrawable(mContext,R.drawable.border_dashline_red));
        }else if(object.status.contains("COMPLETE") || object.status.contains("CONFIRM")){
            holder.lblStatus.setTextColor(ContextCompat.getColor(mContext,R.color.info));
            holder.lblStatus.setBackground(ContextCompat.getDrawable(mContext,R.drawable.border_dashline_blue));
        }else{
            holder.lblStatus.setTextColor(ContextCompat.getColor(mContext,R.color.black));
            holder.lblStatus.setBackground(ContextCompat.getDrawable(mContext,R.drawable.border_dashline));
        }

        // A null or empty number hides the document row.
        if(object.salesOrderNo != null && !object.salesOrderNo.isEmpty()){
            holder.container_document.setVisibility(View.VISIBLE);
            holder.lblSOnumber.setText(object.salesOrderNo);
        }else{
            holder.container_document.setVisibility(View.GONE);
        }

        // An empty actionBy is shown as "-".
        if(object.actionBy != null){
            if(!object.actionBy.isEmpty()){
                holder.lblActionBy.setText(object.actionBy);
            }else{
                holder.lblActionBy.setText("-");
            }
        }

        // The stored form is year-month-day with a 'T' and a 24-hour time; it is redisplayed as
        // day-month-year with a 12-hour time and an AM/PM marker. A parse failure leaves the text
        // empty, so the label is blank.
        if(object.jobDate != null){
            String date = "";
            try {
                Date oldDate =  new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").parse(object.jobDate);
                SimpleDateFormat newDate = new SimpleDateFormat("dd-MM-yyyy hh:mmaa");
                date = newDate.format(oldDate);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            holder.lblOrderDate.setText(date + "");
        }

        // The product block is hidden only when productName is null; an empty name still shows the
        // block.
        if(object.productName != null){
            holder.containerProductInfo.setVisibility(View.VISIBLE);
        }else{
            holder.containerProductInfo.setVisibility(View.GONE);
        }



        // bind OnItemClickListener as well
        holder.bind(object, position, mListener);

    }


    /**
     * "all" restores the full list; any other value keeps rows whose status contains it, ignoring
     * case, so "progress" matches "IN PROGRESS". This starts from the full list, so it discards
     * any search result.
     */
    public void filterByStatus(String status) {
        if(!status.equals("all")){
            mainDataset = new ArrayList<>();

            List<JsonProductionJobsObject> filteredList = new ArrayList<>();

            for (JsonProductionJobsObject row : spareDataset) {
                if (row.status.toLowerCase().contains(status.toLowerCase())) {
                    filteredList.add(row);
                }
            }
            mainDataset = filteredList;
        }else{
            mainDataset = spareDataset;
        }
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // Counts the shown list, so it changes after filterByStatus or a search.
        return mainDataset.size();
    }

    @Override
    public Filter getFilter() {
        // As with filterByStatus, the search starts from the full list, so a status choice is not
        // kept once a search runs.
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {
                String charString = charSequence.toString();
                List<JsonProductionJobsObject> result;
                if (charString.isEmpty()) {
                    // An empty query shows the full list object itself again.
                    result = spareDataset;
                } else {
                    List<JsonProductionJobsObject> filteredList = new ArrayList<>();
                    for (JsonProductionJobsObject row : spareDataset) {
                        if (row.jobNo.toLowerCase().contains(charString.toLowerCase())) {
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
                // Null results fall back to an empty list so the count and binding stay
                // consistent.
                if (filterResults != null) {
                    if(filterResults.values != null){
                        mainDataset = (List<JsonProductionJobsObject>) filterResults.values;
                        notifyDataSetChanged();
                        return;
                    }

                }
                mainDataset = new ArrayList<JsonProductionJobsObject>();
                notifyDataSetChanged();
            }
        };
    }

    // Provide a suitable constructor (depends on the kind of dataset)
    public ProductionJobsListRecyclerViewAdapter(List<JsonProductionJobsObject> myDataset, Context context, OnItemClickListener listener) {
        // Both lists start as the same object; nothing is filtered until filterByStatus or the
        // filter runs.
        mContext = context;
        mListener = listener;
        spareDataset = myDataset;
        mainDataset = myDataset;
    }

    public List<JsonProductionJobsObject> getItems() {
        return mainDataset;
    }

    public interface OnItemClickListener {
        void onItemClick(JsonProductionJobsObject item, int position);
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public final RelativeLayout container;
        public final TextView lblJobNo, lblSOnumber, lblcreateBy, lblActionBy, lblOrderDate, lblProductType, lblProductName, lblQuantitiy, lblStatus;
        public final LinearLayout containerProductInfo, container_document;

        public ViewHolder(View v) {
            super(v);
            container = (RelativeLayout) v.findViewById(R.id.container);
            container_document = (LinearLayout) v.findViewById(R.id.container_document);
            lblJobNo = (TextView) v.findViewById(R.id.lbl_job_no);
            lblSOnumber = (TextView) v.findViewById(R.id.lbl_SO_number);
            lblcreateBy = (TextView) v.findViewById(R.id.lbl_created_by);
            lblActionBy = (TextView) v.findViewById(R.id.lbl_action_by);
            lblOrderDate = (TextView) v.findViewById(R.id.lbl_order_date);
            lblProductType = (TextView) v.findViewById(R.id.lbl_product_type);
            lblProductName = (TextView) v.findViewById(R.id.lbl_product_name);
            lblQuantitiy = (TextView) v.findViewById(R.id.lbl_quantity);
            lblStatus = (TextView) v.findViewById(R.id.lbl_status);

            containerProductInfo = (LinearLayout) v.findViewById(R.id.container_product_info);

        }

        public void bind(final JsonProductionJobsObject item, final int position, final OnItemClickListener listener) {

            // The whole row is clickable; the position is fixed at bind time and goes to the
            // listener with the item.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onItemClick(item, position);
                }
            });

        }

    }

}
