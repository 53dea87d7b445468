/*
 * Shows users by full name in a RecyclerView and filters them by a search text. The full list and
 * the shown list start as the same object passed to the constructor. The filter searches the full
 * list, and publishResults replaces the shown list that binding, item count and getItems read. Row
 * clicks report the bound user and position to the listener given to the constructor.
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
import rms.printdaily.com.recipeapp.object.JsonUserObject;

public class UserListRecyclerViewAdapter extends RecyclerView.Adapter<UserListRecyclerViewAdapter.ViewHolder> implements Filterable {

    /**
     * Full list. Only performFiltering reads it, so every search starts from all users.
     */
    private List<JsonUserObject> mDataset;
    /**
     * Displayed list, reassigned by publishResults; every bound position indexes into it.
     */
    private List<JsonUserObject> mDatasetFiltered;
    private Context mContext;
    private OnItemClickListener mListener;


    /**
     * Both fields keep the caller's list itself, not a copy.
     */
    public UserListRecyclerViewAdapter(List<JsonUserObject> contacts, Context context, OnItemClickListener listener) {
        mContext = context;
        mListener = listener;
        mDataset = contacts;
        mDatasetFiltered = contacts;
    }

    // Provide a reference to the views for each data item
    // Complex data items may need more than one view per item, and
    // you provide access to all the views for a data item in a view holder
    public class ViewHolder extends RecyclerView.ViewHolder {
        public final RelativeLayout container;
        public final TextView lblFullname;

        public ViewHolder(View v) {
            super(v);

            container = v.findViewById(R.id.container);
            lblFullname = v.findViewById(R.id.lbl_fullname);

        }

        /**
         * Rebinding a recycled view replaces its click listener, so a click carries the current
         * user and position.
         */
        public void bind(final JsonUserObject item, final int position, final OnItemClickListener listener) {
            itemView.setOnClickListener(view ->
                    listener.onItemClick(item, position)
            );
        }
    }


    public interface OnItemClickListener {
        void onItemClick(JsonUserObject item, int position);
    }


    // Create new views (invoked by the layout manager)
    @Override
    public UserListRecyclerViewAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.rv_user, parent, false);
        ViewHolder vh = new ViewHolder(view);

        return vh;

    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // - get element from your dataset at this position
        // - replace the contents of the view with that element
        final JsonUserObject obj = mDatasetFiltered.get(position);

        // The label joins first and last name with one space; "Ana" and "Cruz" give "Ana Cruz".
        holder.lblFullname.setText(obj.firstName + " " + obj.lastName);
        holder.bind(obj, position, mListener);
    }


    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        return mDatasetFiltered.size();
    }

    /**
     * Each call creates a new Filter. Its filtering step runs off the UI thread, and
     * publishResults runs on the UI thread and is the only step that touches the shown list.
     */
    @Override
    public Filter getFilter() {
        return new Filter(){
            @Override
            protected Filter.FilterResults performFiltering(CharSequence charSequence) {
                String charString = charSequence.toString();
                List<JsonUserObject> result;
                // An empty query returns the full list object, which undoes any earlier filter.
                if(charString.isEmpty()){
                    result = mDataset;
                }else{

                    List<JsonUserObject> filteredList = new ArrayList<>();
                    for(JsonUserObject obj: mDataset){
                        // First name and last name are tested separately, each case-insensitive.
                        // "cru" matches "Ana Cruz" through the last name, but "an cr" matches
                        // neither name, even though it appears in the displayed full name. The
                        // else-if adds each user only once.
                        if(obj.firstName.toLowerCase().contains(charString.toLowerCase())){
                            filteredList.add(obj);
                        }  else if(obj.lastName.toLowerCase().contains(charString.toLowerCase())){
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

                // A null result leaves an empty list rather than the previous rows; both branches
                // redraw everything.
                if(filterResults != null && filterResults.values != null){
                    mDatasetFiltered =  (List<JsonUserObject>) filterResults.values;
                    notifyDataSetChanged();
                }else{
                    mDatasetFiltered = new ArrayList<>();
                    notifyDataSetChanged();
                }

            }
        };
    }

    /**
     * Returns the shown list, the same one that click positions refer to.
     */
    public List<JsonUserObject> getItems() {
        return mDatasetFiltered;
    }

}
