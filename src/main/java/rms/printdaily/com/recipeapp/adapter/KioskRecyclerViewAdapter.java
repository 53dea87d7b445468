/*
 * Lists kiosks by code and name and lets the caller narrow the list with a text query. It keeps
 * two lists: the complete one given at construction and the one currently shown, which starts as
 * the same list. The Filter from getFilter builds the matching subset from the complete list, and
 * publishResults swaps it in as the shown list. From then on binding, item count, click positions
 * and getItems all refer to the shown list.
 */
package rms.printdaily.com.recipeapp.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import rms.printdaily.com.recipeapp.R;
import rms.printdaily.com.recipeapp.object.JsonKioskObject;

public class KioskRecyclerViewAdapter extends RecyclerView.Adapter<KioskRecyclerViewAdapter.ViewHolder> implements Filterable {
    /**
     * Complete list; filtering only reads it, so every query is matched against all kiosks rather
     * than against the previous result.
     */
    private List<JsonKioskObject> mDataset;
    /**
     * Rows currently displayed; publishResults replaces this reference rather than editing the
     * list.
     */
    private List<JsonKioskObject> mDatasetFiltered;
    private Context mContext;

    private OnItemClickListener mListener;

    public class ViewHolder extends RecyclerView.ViewHolder{

        public final LinearLayout container;

        public final TextView lblKioskCode;
        public final  TextView lblKioskName;

        public ViewHolder(@NonNull View itemView){
            super(itemView);
            container = itemView.findViewById(R.id.container);
            lblKioskCode = itemView.findViewById(R.id.lbl_kiosk_code);
            lblKioskName = itemView.findViewById(R.id.lbl_kiosk_name);

        }


        /**
         * The position reported here is the index in the filtered list, so a caller needing the
         * row should use the item or getItems rather than the complete list.
         */
        public void bind(final JsonKioskObject item, final int position, final OnItemClickListener listener) {
            itemView.setOnClickListener(new View.OnClickListener(){

                @Override
                public void onClick(View view){
                    listener.onItemClick(item,position);
                }
            });
        }
    }

    public interface OnItemClickListener{
        void onItemClick(JsonKioskObject item, int position);
    }

    public KioskRecyclerViewAdapter(List<JsonKioskObject> myDataset, Context context, OnItemClickListener listener){
        mContext = context;
        mListener = listener;
        mDataset = myDataset;
        mDatasetFiltered = myDataset;
    }

    @NonNull
    @Override
    public KioskRecyclerViewAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view =  inflater.inflate(R.layout.rv_kiosk_item, parent,false);

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull KioskRecyclerViewAdapter.ViewHolder holder, final int position){
        final JsonKioskObject object = mDatasetFiltered.get(position);

        String kioskCode = String.valueOf(object.kioskCode);
        String kioskName = String.valueOf(object.kioskName);

        holder.lblKioskCode.setText(kioskCode);
        holder.lblKioskName.setText(kioskName);
        holder.bind(object, position, mListener);
    }


    @Override
    public int getItemCount(){
        return mDatasetFiltered.size();
    }


    @Override
    public Filter getFilter(){
        return new Filter()
        {
            @Override
            protected FilterResults performFiltering(CharSequence charSequence){
                String charString = charSequence.toString();
                List<JsonKioskObject> resultList;

                if(charString.isEmpty()){
                    resultList = mDataset;
                }else{
                    List<JsonKioskObject> filteredList = new ArrayList<>();
                    for (JsonKioskObject row : mDataset){
                        if(row.kioskCode.toLowerCase().contains(charString.toLowerCase())
                                || row.kioskName.toLowerCase().contains(charString.toLowerCase()))
                        {
                            filteredList.add(row);
                        }
                    }

                    resultList = filteredList;
                }

                FilterResults filterResults = new FilterResults();

                filterResults.values = resultList;
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence charSequence, FilterResults filterResults){
                // A missing result clears the display to an empty list instead of keeping the old
                // rows; either way the whole list is redrawn because row positions may all have
                // moved.
                if(filterResults != null && filterResults.values != null){
                    mDatasetFiltered = (List<JsonKioskObject>) filterResults.values;

                    notifyDataSetChanged();
                }else{
                    mDatasetFiltered = new ArrayList<>();
                    notifyDataSetChanged();
                }
            }
        };
    }

    public List<JsonKioskObject> getItems(){
        return mDatasetFiltered;
    }


}
