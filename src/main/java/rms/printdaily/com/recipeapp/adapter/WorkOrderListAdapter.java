/*
 * Lists work orders in a RecyclerView and filters them by a search text matched across several
 * work order and equipment fields. The full list and the shown list begin as the same object. The
 * filter scans the full list, and publishResults swaps in the matches and redraws. Binding, item
 * count and getItems read only the shown list. A row click reports the bound work order and its
 * position to the listener passed to the constructor.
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
import rms.printdaily.com.recipeapp.object.JsonWorkOrder;

public class WorkOrderListAdapter extends RecyclerView.Adapter<WorkOrderListAdapter.ViewHolder> implements Filterable {
    /**
     * Full list. Only performFiltering reads it, so each query searches every work order.
     */
    private List<JsonWorkOrder> mDataset;
    /**
     * Displayed list, replaced by publishResults; every bound position indexes into it.
     */
    private List<JsonWorkOrder> mDatasetFiltered;
    private Context mContext;
    private OnItemClickListener mListener;


    /**
     * Both fields hold the caller's list itself until a filter result is published.
     */
    public WorkOrderListAdapter(List<JsonWorkOrder> dataSet, Context context, OnItemClickListener listener) {
        mContext = context;
        mListener = listener;
        mDataset = dataSet;
        mDatasetFiltered = dataSet;
    }

    // Provide a reference to the views for each data item
    // Complex data items may need more than one view per item, and
    // you provide access to all the views for a data item in a view holder
    public class ViewHolder extends RecyclerView.ViewHolder {
        public final RelativeLayout container;
        public final TextView lblWorkNo;
        public final TextView lblCustomerName;
        public final TextView lblEquipmentName;
        public final TextView lblServiceName;
        public final TextView lblWarrantyNo;
        public final TextView lblSerialNo;
        public final TextView lblStatus;

        public ViewHolder(View v) {
            super(v);

            container = v.findViewById(R.id.container);
            lblWorkNo = v.findViewById(R.id.label_workorder_no);
            lblStatus = v.findViewById(R.id.label_workorder_status);
            lblCustomerName = v.findViewById(R.id.label_customer_name);
            lblEquipmentName = v.findViewById(R.id.label_equipment_name);
            lblServiceName = v.findViewById(R.id.label_service_name);
            lblWarrantyNo = v.findViewById(R.id.label_warranty_no);
            lblSerialNo = v.findViewById(R.id.label_serial_no);

        }

        /**
         * A new listener set on each bind replaces the recycled view's old one, so a click reports
         * the latest item and position.
         */
        public void bind(final JsonWorkOrder item, final int position, final OnItemClickListener listener) {
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onItemClick(item, position);
                }
            });
        }
    }


    public interface OnItemClickListener {
        void onItemClick(JsonWorkOrder item, int position);
    }


    // Create new views (invoked by the layout manager)
    @Override
    public WorkOrderListAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View myView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.recycler_view_workorder, parent, false);
        WorkOrderListAdapter.ViewHolder eachRow = new WorkOrderListAdapter.ViewHolder(myView);

        return eachRow;

    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(WorkOrderListAdapter.ViewHolder holder, int position) {
        // - get element from your dataset at this position
        // - replace the contents of the view with that element
        final JsonWorkOrder item = mDatasetFiltered.get(position);

        holder.lblWorkNo.setText(item.workNo);
        holder.lblStatus.setText(item.status);
        holder.lblCustomerName.setText(item.debtorName);
        holder.lblEquipmentName.setText(item.equipmentName);
        // Null service name shows "-", while null warranty number and serial number show "n/a".
        // Number, status, customer and equipment name are set as they are.
        holder.lblServiceName.setText(item.serviceName == null ? "-" : item.serviceName);
        holder.lblWarrantyNo.setText(item.warrantyNo == null ? "n/a" : item.warrantyNo);
        holder.lblSerialNo.setText(item.warrantySerialNo == null ? "n/a" : item.warrantySerialNo );

        holder.bind(item, position, mListener);


    }


    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        // Counts the displayed list, so the RecyclerView sees only matches after filtering.
        return mDatasetFiltered.size();
    }

    @Override
    public Filter getFilter() {
        // A fresh Filter per call. Matching runs off the UI thread, and only publishResults, which
        // runs on the UI thread, changes the shown list.
        return new Filter(){
            @Override
            protected Filter.FilterResults performFiltering(CharSequence charSequence) {
                String charString = charSequence.toString();
                List<JsonWorkOrder> result;
                // An empty query returns the full list object and restores every row.
                if(charString.isEmpty()){
                    result = mDataset;
                }else{

                    List<JsonWorkOrder> filteredList = new ArrayList<>();
                    // Fields are tried in order (work number, customer, brand, model, equipment
                    // name, description, service, warranty number, serial) with case-insensitive
                    // substring matching. The else-if chain adds each work order at most once.
                    for(JsonWorkOrder obj: mDataset){
                        if(obj.workNo.toLowerCase().contains(charString.toLowerCase())){
                            filteredList.add(obj);
                        } else if( ( obj.debtorName == null ? "" : obj.debtorName) .toLowerCase().contains(charString.toLowerCase())){
                            filteredList.add(obj);
                        } else if(( obj.eqBrand == null ? "" : obj.eqBrand).toLowerCase().contains(charString.toLowerCase())){
                            filteredList.add(obj);
                        } else if(( obj.eqModel == null ? "" : obj.eqModel).toLowerCase().contains(charString.toLowerCase())){
                            filteredList.add(obj);
                        } else if(( obj.equipmentName == null ? "" : obj.equipmentName).toLowerCase().contains(charString.toLowerCase())){
                            filteredList.add(obj);
                        } else if(( obj.eqDescription == null ? "" : obj.eqDescription).toLowerCase().contains(charString.toLowerCase())){
                            filteredList.add(obj);
                        } else if(( obj.serviceName == null ? "" : obj.serviceName).toLowerCase().contains(charString.toLowerCase())){
                            filteredList.add(obj);
                        } else if(( obj.warrantyNo == null ? "" : obj.warrantyNo).toLowerCase().contains(charString.toLowerCase())){
                            filteredList.add(obj);
                        } else if(( obj.warrantySerialNo == null ? "" : obj.warrantySerialNo).toLowerCase().contains(charString.toLowerCase())){
                            filteredList.add(obj);
                        }

                    }

                    result = filteredList;

                }

                Filter.FilterResults filterResults = new Filter.FilterResults();
                filterResults.values = result;
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence charSequence, Filter.FilterResults filterResults) {

                // A null result shows an empty list instead of the old rows; both branches redraw
                // everything.
                if(filterResults != null && filterResults.values != null){
                    mDatasetFiltered =  (List<JsonWorkOrder>) filterResults.values;
                    notifyDataSetChanged();
                }else{
                    mDatasetFiltered = new ArrayList<>();
                    notifyDataSetChanged();
                }

            }
        };
    }

    /**
     * Returns the displayed list, which click positions index into.
     */
    public List<JsonWorkOrder> getItems() {
        return mDatasetFiltered;
    }
}
