/*
 * Shows sales orders in a RecyclerView, each row summarising one JsonSalesOrderObject: order
 * number, title, customer, branch, dates, a coloured status and a numbered list of its products. A
 * text filter narrows the rows by order number or branch name. A click passes the tapped order and
 * its shown position to the OnItemClickListener. mDataset holds the full list the filter searches
 * and mDatasetFiltered holds the rows shown; both start as the caller's list object.
 */
package rms.printdaily.com.recipeapp.adapter;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import rms.printdaily.com.recipeapp.R;
import rms.printdaily.com.recipeapp.helper.HelperNumber;
import rms.printdaily.com.recipeapp.object.JsonSalesOrderDetailsObject;
import rms.printdaily.com.recipeapp.object.JsonSalesOrderObject;

public class SalesOrderRecyclerViewAdapter extends RecyclerView.Adapter<SalesOrderRecyclerViewAdapter.ViewHolder> implements Filterable {
    private Context mContext;
    private List<JsonSalesOrderObject> mDatasetFiltered;
    private List<JsonSalesOrderObject> mDataset;

    private OnItemClickListener mListener;

    public SalesOrderRecyclerViewAdapter(List<JsonSalesOrderObject> myDataset, Context context, OnItemClickListener listener) {
        mContext = context;
        mListener = listener;
        mDataset = myDataset;
        mDatasetFiltered = myDataset;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.recycler_view_so_view, parent,false);
        ViewHolder vh = new ViewHolder(view);
        return vh;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        // position indexes the shown rows, so after a search it refers to mDatasetFiltered, not
        // the full list.
        final JsonSalesOrderObject salesOrderObject = mDatasetFiltered.get(position);

        String items = "";
        int count = 1;

        // Each product becomes one line numbered from 1. For example, a second product named Flour
        // gives "2)  Flour  [ " followed by its formatted quantity, a space, its unit name and "
        // ]". An order with no products leaves the text empty.
        for(JsonSalesOrderDetailsObject row : salesOrderObject.salesOrderProducts) {
            items += count + ")  " + row.productName +
                "  [ " + HelperNumber.Formatter(row.quantity, "#,##0.##") +  " " + row.uomName + " ]\n";
            count += 1;
        }

        holder.lblSoNo.setText(salesOrderObject.salesOrderNo);
        holder.lblOrderTitle.setText(salesOrderObject.name);

        // A null debtor shows the fixed label "<NON-CUSTOMER>". The label text is then compared
        // with that string to pick the colour.
        holder.lblDebtorName.setText(salesOrderObject.debtorName == null ? "<NON-CUSTOMER>" : salesOrderObject.debtorName.toUpperCase());
        if (!holder.lblDebtorName.getText().equals("<NON-CUSTOMER>")) {
            holder.lblDebtorName.setTextColor(ContextCompat.getColor(mContext, R.color.info));
        } else {
            // Rows are recycled, so the non-customer case restores the layout's original colours
            // captured in the ViewHolder, undoing the info colour an earlier binding may have set.
            holder.lblDebtorName.setTextColor(holder.debtorDefaultColors);
        }

        holder.lblBranchName.setText(salesOrderObject.branchName.toUpperCase());
        holder.lblSoDate.setText(salesOrderObject.createdDateText.toUpperCase());

        // A null delivery date leaves the label empty.
        if (salesOrderObject.deliveryDateText != null) {
            holder.lblDeliveryDate.setText(salesOrderObject.deliveryDateText.toUpperCase());
        } else {
            holder.lblDeliveryDate.setText("");
        }

        // The delivery date gets the info colour on every bind, whether or not it has text.
        holder.lblDeliveryDate.setTextColor(ContextCompat.getColor(mContext, R.color.info));

        holder.lblStatus.setText(salesOrderObject.status);

        // Only CONFIRMED and NEW set a colour and a dashed border here. The status strings are
        // matched exactly, so case matters.
        if (salesOrderObject.status.equals("CONFIRMED")) {
            holder.lblStatus.setTextColor(ContextCompat.getColor(mContext, R.color.success));
            holder.lblStatus.setBackground(ContextCompat.getDrawable(mContext,R.drawable.border_dashline_green));
        } else if (salesOrderObject.status.equals("NEW")) {
            holder.lblStatus.setTextColor(ContextCompat.getColor(mContext, R.color.warning));
            holder.lblStatus.setBackground(ContextCompat.getDrawable(mContext,R.drawable.border_dashline_orange));
        }

        holder.lblSoItems.setText(items);

        holder.bind(salesOrderObject, position, mListener);
    }

    @Override
    public int getItemCount() {
        return mDatasetFiltered.size();
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {
                String charString = charSequence.toString();
                List<JsonSalesOrderObject> result;
                if (charString.isEmpty()) {
                    // An empty query shows the full list object again, not a copy.
                    result = mDataset;
                } else {
                    List<JsonSalesOrderObject> filteredList = new ArrayList<>();
                    for (JsonSalesOrderObject row : mDataset) {
                        // Both sides are lowercased, so "so-1" finds the order number "SO-100".
                        // Debtor names and titles are not searched, and the else-if adds a row
                        // that matches on both fields only once.
                        if (row.salesOrderNo.toLowerCase().contains(charString.toLowerCase())) {
                            filteredList.add(row);
                        } else if (row.branchName.toLowerCase().contains(charString.toLowerCase())) {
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
                if (filterResults != null && filterResults.values != null) {
                    // The shown list is replaced and every row is rebound, which also refreshes
                    // the positions captured by the click listeners.
                    mDatasetFiltered = (List<JsonSalesOrderObject>) filterResults.values;
                    notifyDataSetChanged();
                } else {
                    mDatasetFiltered = new ArrayList<>();
                    notifyDataSetChanged();
                }
            }
        };
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public final RelativeLayout container;
        public final TextView lblSoNo;
        public final TextView lblSoDate;
        public final TextView lblDeliveryDate;
        public final TextView lblDebtorName;
        public final TextView lblBranchName;
        public final TextView lblOrderTitle;
        public final TextView lblStatus;
        public final TextView lblSoItems;
        /**
         * The debtor label's colours as set in the layout, read before any binding changes them.
         * onBindViewHolder uses them to restore the non-customer look.
         */
        private final ColorStateList debtorDefaultColors;

        public ViewHolder(View view) {
            super(view);
            container = (RelativeLayout) view.findViewById(R.id.container);
            lblSoNo = view.findViewById(R.id.lbl_so_no);
            lblSoDate = view.findViewById(R.id.lbl_so_date);
            lblDeliveryDate = view.findViewById(R.id.lbl_so_deliverydate);
            lblDebtorName = view.findViewById(R.id.lbl_debtor_name);
            lblBranchName = view.findViewById(R.id.lbl_branch_name);
            lblOrderTitle = view.findViewById(R.id.lbl_order_title);
            lblStatus = view.findViewById(R.id.lbl_status);
            lblSoItems = view.findViewById(R.id.lbl_so_items);
            debtorDefaultColors = lblDebtorName.getTextColors();
        }

        /**
         * The click listener captures this bind's item and its position in the shown list.
         */
        public void bind(final JsonSalesOrderObject item, final int position, final OnItemClickListener listener) {
            // Handle item click
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onItemClick(item, position);
                }
            });
        }
    }

    public interface OnItemClickListener {
        void onItemClick(JsonSalesOrderObject item, int position);
    }

    /**
     * Returns the rows currently shown, not the full list.
     */
    public List<JsonSalesOrderObject> getItems() {
        return mDatasetFiltered;
    }
}
