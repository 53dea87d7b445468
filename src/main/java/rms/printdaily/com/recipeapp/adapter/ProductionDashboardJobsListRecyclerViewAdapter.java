/*
 * Shows production jobs as dashboard cards and lets the user narrow them by job number. The
 * adapter keeps two lists: the full list passed to the constructor, and the list actually shown,
 * which starts as the same list. The search filter builds a new shown list from the full one and
 * then redraws everything. Binding a card fills its labels with a "-" fallback for missing text
 * and picks the ready or in-progress look. Tapping the recipe area opens the recipe screen, and
 * tapping the status area reports the job to the listener.
 */
package rms.printdaily.com.recipeapp.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.github.ybq.android.spinkit.SpinKitView;

import java.util.ArrayList;
import java.util.List;

import rms.printdaily.com.recipeapp.R;
import rms.printdaily.com.recipeapp.activity.recipe.card.ActivityViewRecipe;
import rms.printdaily.com.recipeapp.helper.HelperNumber;
import rms.printdaily.com.recipeapp.helper.HelperString;
import rms.printdaily.com.recipeapp.object.JsonProductionJobsDashboardObject;

public class ProductionDashboardJobsListRecyclerViewAdapter extends RecyclerView.Adapter<ProductionDashboardJobsListRecyclerViewAdapter.ViewHolder> implements Filterable {
    /**
     * Full, unfiltered list from the constructor; every search starts from this list, so earlier
     * searches never narrow later ones.
     */
    private List<JsonProductionJobsDashboardObject> mDataset;
    /**
     * List the RecyclerView actually shows; positions in onBindViewHolder and getItemCount index
     * into this list, not mDataset.
     */
    private List<JsonProductionJobsDashboardObject> mDatasetFiltered;

    private OnItemClickListener mListener;
    private Context mContext;

    @Override
    public ProductionDashboardJobsListRecyclerViewAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.recycler_view_production_dashboard_jobs, parent, false);

        ProductionDashboardJobsListRecyclerViewAdapter.ViewHolder vh = new ProductionDashboardJobsListRecyclerViewAdapter.ViewHolder(v);
        return vh;
    }

    @Override
    public void onBindViewHolder(ProductionDashboardJobsListRecyclerViewAdapter.ViewHolder holder, int position) {

        // - get element from your dataset at this position
        // - replace the contents of the view with that element

        final JsonProductionJobsDashboardObject object = mDatasetFiltered.get(position);
        // Each text label falls back to "-" when its value is null or empty, so a recycled card
        // never keeps text from another job.
        holder.lblJobNo.setText(!HelperString.IsNullOrEmpty(object.salesOrderNo) ? object.salesOrderNo : "-");
        // The day carries a trailing "-" so that it reads joined to the upper-cased month label;
        // when the day is missing the label is left blank rather than "-".
        holder.lblExpectedDay.setText(!HelperString.IsNullOrEmpty(object.jobDateDay) ? object.jobDateDay + "-" : "");
        holder.lblExpectedMonth.setText(!HelperString.IsNullOrEmpty(object.jobDateMonth) ? object.jobDateMonth.toUpperCase(): "-");
        holder.lblExpectedTime.setText(!HelperString.IsNullOrEmpty(object.jobTime)  ? object.jobTime : "-");
        holder.lblExpectedWeekDay.setText(!HelperString.IsNullOrEmpty(object.jobDay)  ? object.jobDay : "-");
        // The pattern groups thousands and keeps up to three decimals, so 1234.5 becomes "1,234.5"
        // and 2.0 becomes "2", followed by the packing unit or nothing.
        holder.lblProductQuantity.setText(HelperNumber.Formatter(object.packingQuantity, "#,##0.###") + " " + (object.packingUom != null ? object.packingUom : ""));
        holder.lblActionBy.setText(!HelperString.IsNullOrEmpty(object.userGroupName) ? object.userGroupName : "-");
        holder.lblProductName.setText(!HelperString.IsNullOrEmpty(object.productName) ? object.productName : "-");
        holder.lblQuantitiy.setText(HelperNumber.Formatter(object.quantity, "#,##0.###") + " Batch");
        // This is the last write to lblJobNo in this method, so the card finally shows jobNo.
        holder.lblJobNo.setText(!HelperString.IsNullOrEmpty(object.jobNo) ? object.jobNo : "-");
        holder.lblPackingInstructor.setText(!HelperString.IsNullOrEmpty(object.packagingInstruction) ? object.packagingInstruction : "-");
        // A null or empty number hides the label.
        if(object.salesOrderNo != null && !object.salesOrderNo.equals("")){
            holder.lblSOnumber.setVisibility(View.VISIBLE);
            holder.lblSOnumber.setText(object.salesOrderNo);
        }else{
            holder.lblSOnumber.setVisibility(View.GONE);
        }

        // The flag picks one of two states: in progress shows the spinner and hides the static
        // icon, and ready does the reverse, so exactly one indicator is visible.
        if(object.isStarted){
            holder.con_job_status.setBackgroundResource(R.drawable.ic_job_in_progress);
            holder.lbl_job_status.setText("In Progress");
            holder.img_job_status.setVisibility(View.GONE);
            holder.spi_job_status.setVisibility(View.VISIBLE);
        }else{
            holder.con_job_status.setBackgroundResource(R.drawable.ic_job_ready);
            holder.lbl_job_status.setText("Ready to Start");
            holder.img_job_status.setVisibility(View.VISIBLE);
            holder.spi_job_status.setVisibility(View.GONE);
        }

        // The recipe screen receives the recipe id, the product name and the packing unit as
        // strings; quantity is turned into text by string concatenation.
        holder.con_job_recipe.setOnClickListener(view -> {
            Intent i = new Intent(mContext, ActivityViewRecipe.class);

            Bundle bundle = new Bundle();
            bundle.putString("recipeId", object.recipeId);
            bundle.putString("recipeName", object.productName);
            bundle.putString("productionQuantity", object.quantity+"");
            bundle.putString("uomName", object.packingUom);

            i.putExtras(bundle);
            mContext.startActivity(i);
        });

        // bind, called just below, puts a new listener on this same view, and that listener is the
        // one left in place.
        holder.con_job_status.setOnClickListener(view -> {
        });
        // bind OnItemClickListener as well
        holder.bind(object, position, mListener);

    }

    @Override
    public int getItemCount() {
        // Counts the shown list, so after a search only the matching cards exist for RecyclerView.
        return mDatasetFiltered.size();
    }

    @Override
    public Filter getFilter() {
        // A new Filter is created on each call; Android runs performFiltering off the UI thread
        // and publishResults on it, which is why the lists are only swapped in publishResults.
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {
                String charString = charSequence.toString();
                List<JsonProductionJobsDashboardObject> result;
                // An empty query hands back the full list itself rather than a copy, so the shown
                // and full lists become the same object again.
                if (charString.isEmpty()) {
                    result = mDataset;
                } else {
                    List<JsonProductionJobsDashboardObject> filteredList = new ArrayList<>();
                    for (JsonProductionJobsDashboardObject row : mDataset) {
                        // Matching is a case-insensitive substring test on jobNo, so the query
                        // "ab" matches "JOB-AB12".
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
                // Missing results fall through to an empty list, so getItemCount stays valid and
                // the view shows no cards.
                if (filterResults != null) {
                    if (filterResults.values != null) {
                        mDatasetFiltered = (List<JsonProductionJobsDashboardObject>) filterResults.values;
                        notifyDataSetChanged();
                        return;
                    }
                }
                mDatasetFiltered = new ArrayList<JsonProductionJobsDashboardObject>();
                notifyDataSetChanged();
            }
        };
    }

    /**
     * Both lists start as the same object, so until a search runs the full list is what is shown.
     */
    public ProductionDashboardJobsListRecyclerViewAdapter(List<JsonProductionJobsDashboardObject> myDataset, Context context, OnItemClickListener listener) {
        this.mContext = context;
        this.mListener = listener;
        this.mDataset = myDataset;
        this.mDatasetFiltered = myDataset;
    }

    public List<JsonProductionJobsDashboardObject> getItems() {
        // Returns the shown list, so a position reported by a click indexes into this list.
        return mDatasetFiltered;
    }

    public interface OnItemClickListener {
        void onItemClick(JsonProductionJobsDashboardObject item, int position);
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public final LinearLayout container, container_document;
        public final TextView lblJobNo, lblSOnumber, lblActionBy, lblExpectedDay, lblExpectedMonth, lblExpectedTime, lblExpectedWeekDay, lblProductQuantity
                , lblProductName, lblQuantitiy, lblStatus, lblPackingInstructor, lbl_job_status;

        public final LinearLayout con_job_status, con_job_recipe;

        public final ImageView img_job_status;

        public final SpinKitView spi_job_status;

        public ViewHolder(View v) {
            super(v);
            container = (LinearLayout) v.findViewById(R.id.container);
            container_document = (LinearLayout) v.findViewById(R.id.container_document);
            lblJobNo = (TextView) v.findViewById(R.id.lbl_job_no);
            lblSOnumber = (TextView) v.findViewById(R.id.lbl_SO_number);
            lblActionBy = (TextView) v.findViewById(R.id.lbl_action_by);
            lblExpectedDay = (TextView) v.findViewById(R.id.lbl_expect_by_day);
            lblExpectedMonth = (TextView) v.findViewById(R.id.lbl_expect_by_month);
            lblExpectedTime = (TextView) v.findViewById(R.id.lbl_expect_by_time);
            lblExpectedWeekDay = (TextView) v.findViewById(R.id.lbl_expect_by_week_day);
            lblProductQuantity = (TextView) v.findViewById(R.id.lbl_product_quantity);
            lblProductName = (TextView) v.findViewById(R.id.lbl_product_name);
            lblQuantitiy = (TextView) v.findViewById(R.id.lbl_quantity);
            lblStatus = (TextView) v.findViewById(R.id.lbl_status);
            lblPackingInstructor = (TextView) v.findViewById(R.id.lbl_packing_instructor);

            con_job_status = (LinearLayout) v.findViewById(R.id.con_job_status);
            con_job_recipe = (LinearLayout) v.findViewById(R.id.con_job_recipe);

            lbl_job_status = (TextView) v.findViewById(R.id.lbl_job_status);

            img_job_status = (ImageView) v.findViewById(R.id.img_job_status);

            spi_job_status = (SpinKitView) v.findViewById(R.id.spi_job_status);

        }

        /**
         * The position is fixed when the card is bound; the listener receives it together with the
         * item.
         */
        public void bind(final JsonProductionJobsDashboardObject item, final int position, final OnItemClickListener listener) {

            con_job_status.setOnClickListener(view -> listener.onItemClick(item, position));

        }

    }

}
