/*
 * Shows sales orders as cards in a RecyclerView and lets the list be narrowed by a text query. The
 * list passed in is kept whole in mDataset. mDatasetFiltered is the subset that onBindViewHolder,
 * getItemCount and getItems read. The Filter builds a new subset from mDataset on a worker thread,
 * and publishResults swaps it in and redraws the list. Each bind fills a recycled ViewHolder from
 * one JsonSalesOrderObject and attaches a click handler that passes the order and its bound
 * position to the listener.
 */
package rms.printdaily.com.recipeapp.adapter;

import static rms.printdaily.com.recipeapp.helper.HelperNumber.Formatter;
import static rms.printdaily.com.recipeapp.helper.HelperString.IsNullOrEmpty;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import rms.printdaily.com.recipeapp.R;
import rms.printdaily.com.recipeapp.object.JsonSalesOrderDetailsObject;
import rms.printdaily.com.recipeapp.object.JsonSalesOrderObject;

public class SOrderListRecyclerViewAdapter
        extends RecyclerView.Adapter<SOrderListRecyclerViewAdapter.ViewHolder> implements Filterable {

    private OnItemClickListener mListener;
    /**
     * The full, unfiltered list; the filter always searches this list, so earlier queries never
     * narrow later ones.
     */
    private List<JsonSalesOrderObject> mDataset;
    /**
     * The visible subset. It starts as the same list object as mDataset and becomes that object
     * again whenever the query is empty.
     */
    private List<JsonSalesOrderObject> mDatasetFiltered;
    private Context mContext;

    public interface OnItemClickListener {
        void onItemClick(JsonSalesOrderObject item, int position);
    }

    /**
     * The list is stored by reference, not copied, so later changes to it show up here once the
     * adapter is notified.
     */
    public SOrderListRecyclerViewAdapter(List<JsonSalesOrderObject> items, Context context, OnItemClickListener listener) {
        mContext = context;
        mListener = listener;
        mDataset = items;
        mDatasetFiltered = items;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.recycler_view_sales_order_view, parent, false);

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, final int position) {

        // Position indexes the filtered list, not mDataset, so it only matches the order the user
        // sees.
        JsonSalesOrderObject object = mDatasetFiltered.get(position);

        holder.lblStatus.setText(object.status);

        // CONFIRMED and SUBMITTED share the blue style. Any other status shows its text in the NEW
        // style, so a recycled label never keeps another order's colour.
        switch (object.status) {
            case "CANCELLED":
                holder.lblStatus.setTextColor(ContextCompat.getColor(mContext, R.color.error));
                holder.lblStatus.setBackground(ContextCompat.getDrawable(mContext, R.drawable.border_dashline_red));
                break;
            case "CONFIRMED":
                holder.lblStatus.setTextColor(ContextCompat.getColor(mContext, R.color.info));
                holder.lblStatus.setBackground(ContextCompat.getDrawable(mContext, R.drawable.border_dashline_blue));
                break;
            case "IN PROCESS":
                holder.lblStatus.setTextColor(ContextCompat.getColor(mContext, R.color.warning));
                holder.lblStatus.setBackground(ContextCompat.getDrawable(mContext, R.drawable.border_dashline_orange));
                break;
            case "NEW":
            default:
                holder.lblStatus.setTextColor(ContextCompat.getColor(mContext, R.color.black));
                holder.lblStatus.setBackground(ContextCompat.getDrawable(mContext, R.drawable.border_dashline));
                break;
            case "SUBMITTED":
                holder.lblStatus.setTextColor(ContextCompat.getColor(mContext, R.color.info));
                holder.lblStatus.setBackground(ContextCompat.getDrawable(mContext, R.drawable.border_dashline_blue));
                break;
        }


        
        // The document row is shown only when a number exists, and is hidden otherwise so a
        // recycled card does not keep another order's number.
        if(!IsNullOrEmpty(object.documentNo)) {
            holder.container_document.setVisibility(View.VISIBLE);
            holder.lbldocumentnumber.setText(object.documentNo);
        } else {
            holder.container_document.setVisibility(View.GONE);
        }

        holder.lblSoNo.setText(object.salesOrderNo);
        holder.lblBranchName.setText(object.branchName.toUpperCase());
        holder.lblSoDate.setText(object.createdDateText.toUpperCase());


        // An order with no debtor name is labelled "<NON-CUSTOMER>" instead of being left blank.
        if(!IsNullOrEmpty(object.debtorName)){
            holder.lblDebtorName.setText(
                    object.branchName != null ?
                            object.debtorName.toUpperCase() :
                            "<NON-CUSTOMER>");
        }
        else{
            holder.lblDebtorName.setText("<NON-CUSTOMER>");
        }

        // A missing customer PO number shows as "-" so the field never appears empty.
        if (IsNullOrEmpty(object.customerPoNo))
            holder.lblCustomerPONo.setText("-");
        else {
            holder.lblCustomerPONo.setText(object.customerPoNo);
        }

        // Remarks and the title below are hidden when empty. Each branch sets visibility
        // explicitly, because recycled holders keep whatever state they had last.
        if (IsNullOrEmpty(object.description)) {
            holder.container_remarks.setVisibility(View.GONE);
        }
        else {
            holder.lbl_remarks.setText(object.description);
            holder.container_remarks.setVisibility(View.VISIBLE);
        }


        if (IsNullOrEmpty(object.name))
            holder.titleContainer.setVisibility(View.GONE);
        else {
            holder.lblOrderTitle.setText(object.name);
            holder.titleContainer.setVisibility(View.VISIBLE);
        }


        // The else branch clears the text so a recycled label does not show another order's
        // delivery date.
        if(!IsNullOrEmpty(object.deliveryDateText)){
            holder.lblDeliveryDate.setText(object.deliveryDateText.toUpperCase());
            holder.lblDeliveryDate.setTextColor(ContextCompat.getColor(mContext, R.color.info));
        } else {
            holder.lblDeliveryDate.setText("");
        }


        // Builds one numbered line per product. For example, the first line is "1)  " followed by
        // the product name, then "   [ ", the quantity formatted with "#,##0.###", a space, the
        // unit name and " ]". Every line, including the last, ends with a newline. With no
        // products the label is set to an empty string.
        String items = "";
        int ctr = 1;

        for(JsonSalesOrderDetailsObject x : object.salesOrderProducts){

            items += ctr + ")" + " " + " "+ x.productName +""
                    + " "+" "+" [ "+ Formatter(x.quantity, "#,##0.###") + " " + x.uomName +" ]\n";
            ctr++;
        }

        holder.lblSoItems.setText(items);




        // The click handler is attached again on every bind, so it always refers to the order
        // currently shown in this holder.
        holder.bind(object, position, mListener);
    }

    @Override
    public int getItemCount() {
        return mDatasetFiltered.size();
    }

    /**
     * Holds the card's views, looked up once when the view is inflated so that binding does not
     * search the layout again.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public final RelativeLayout container;
        public final TextView lblSoNo;
        public final TextView lblSoDate;
        public final TextView lblDebtorName;
        public final TextView lblBranchName;
        public final TextView lblStatus;
        public final TextView lblSoItems;
        public final TextView lblCustomerPONo;
        public final TextView lbl_remarks;
        public final LinearLayout container_remarks;
        public final TextView lblDeliveryDate;
        public final TextView lblOrderTitle;
        public final LinearLayout titleContainer;
        
        public final LinearLayout container_document;
        public final TextView lbldocumentnumber;

        public ViewHolder(View view) {
            super(view);
            container = (RelativeLayout) view.findViewById(R.id.container);
            lblSoNo = (TextView) view.findViewById(R.id.lbl_so_no);
            lblSoDate = (TextView) view.findViewById(R.id.lbl_so_date);
            lblDebtorName = (TextView) view.findViewById(R.id.lbl_debtor_name);
            lblBranchName = (TextView) view.findViewById(R.id.lbl_branch_name);
            lblStatus = (TextView) view.findViewById(R.id.lbl_status);
            lblSoItems = (TextView) view.findViewById(R.id.lbl_so_items);
            lblCustomerPONo = (TextView) view.findViewById(R.id.lbl_customer_pono);
            lbl_remarks = (TextView) view.findViewById(R.id.lbl_remarks);
            container_remarks = (LinearLayout) view.findViewById(R.id.container_remarks);
            container_document = (LinearLayout) view.findViewById(R.id.container_document);
            lbldocumentnumber = (TextView) view.findViewById(R.id.lbl_document_number);
            lblDeliveryDate = (TextView) view.findViewById(R.id.lbl_so_deliverydate);
            lblOrderTitle = (TextView) view.findViewById(R.id.lbl_order_title);
            titleContainer = (LinearLayout) view.findViewById(R.id.title_container);
        }

        /**
         * The listener receives the position that was current at bind time. It is not read again
         * when the click happens.
         */
        public void bind(final JsonSalesOrderObject item, final int position, final OnItemClickListener listener) {
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onItemClick(item, position);
                }
            });
        }
    }

    /**
     * Each call returns a new Filter. performFiltering runs on a background thread and
     * publishResults runs on the UI thread, which is why only publishResults touches
     * mDatasetFiltered and notifies.
     */
    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {
                // An empty query restores the full list. Otherwise the search is a
                // case-insensitive substring match, so "so-01" matches "SO-0123".
                String charString = charSequence.toString();
                List<JsonSalesOrderObject> result;
                if (charString.isEmpty()) {
                    result = mDataset;
                } else {
                    List<JsonSalesOrderObject> filteredList = new ArrayList<>();
                    for (JsonSalesOrderObject row : mDataset) {

                        // Fields are checked in order: order number, branch, name, debtor code,
                        // debtor name, PO number, description. Because they are chained with
                        // else-if, a row is added once even when several fields match, and null or
                        // empty fields are skipped.
                        if (!IsNullOrEmpty(row.salesOrderNo) && row.salesOrderNo.toLowerCase().contains(charString.toLowerCase())) {
                            filteredList.add(row);
                        } else if (!IsNullOrEmpty(row.branchName) && row.branchName.toLowerCase().contains(charString.toLowerCase())) {
                            filteredList.add(row);
                        } else if (!IsNullOrEmpty(row.name) && row.name.toLowerCase().contains(charString.toLowerCase())) {
                            filteredList.add(row);
                        } else if (!IsNullOrEmpty(row.debtorCode) && row.debtorCode.toLowerCase().contains(charString.toLowerCase())) {
                            filteredList.add(row);
                        } else if (!IsNullOrEmpty(row.debtorName) && row.debtorName.toLowerCase().contains(charString.toLowerCase())) {
                            filteredList.add(row);
                        } else if (!IsNullOrEmpty(row.customerPoNo) && row.customerPoNo.toLowerCase().contains(charString.toLowerCase())) {
                            filteredList.add(row);
                        } else if (!IsNullOrEmpty(row.description) && row.description.toLowerCase().contains(charString.toLowerCase())) {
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
                // Results without a list become an empty list, so getItemCount never reads a null
                // list.
                if(filterResults!=null && filterResults.values!=null) {
                    mDatasetFiltered = (List<JsonSalesOrderObject>) filterResults.values;
                    notifyDataSetChanged();
                } else {
                    mDatasetFiltered = new ArrayList<>();
                    notifyDataSetChanged();
                }
            }
        };
    }


    /**
     * Returns the filtered list itself, not a copy, in the same order as the positions on screen.
     */
    public List<JsonSalesOrderObject> getItems() {
        return mDatasetFiltered;
    }
}
