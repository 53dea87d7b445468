/*
 * Lists finished-goods items of a production job and lets the user toggle each one on or off by
 * tapping it. The selection lives in each item's own isSelected flag, not in the adapter, so
 * getSelectItems can read it back at any time. Binding colours a row by that flag; a tap flips the
 * flag, recolours the row at once and notifies the hosting context when it implements the click
 * interface.
 */
package rms.printdaily.com.recipeapp.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import rms.printdaily.com.recipeapp.R;
import rms.printdaily.com.recipeapp.object.JsonProductionJobFGDetails;

public class ProductionJobItemsSelectorRecyclerViewAdapter extends RecyclerView.Adapter<ProductionJobItemsSelectorRecyclerViewAdapter.ViewHolder>{

    /**
     * Shared with the caller: the taps below write isSelected straight onto these objects.
     */
    private List<JsonProductionJobFGDetails> mDataset;

    private OnItemClickListener mListener;
    private Context mContext;

    @Override
    public ProductionJobItemsSelectorRecyclerViewAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.recycler_view_default, parent, false);

        ProductionJobItemsSelectorRecyclerViewAdapter.ViewHolder vh = new ProductionJobItemsSelectorRecyclerViewAdapter.ViewHolder(v);
        return vh;
    }

    @Override
    public void onBindViewHolder(ProductionJobItemsSelectorRecyclerViewAdapter.ViewHolder holder, final int position) {

        // - get element from your dataset at this position
        // - replace the contents of the view with that element

        final JsonProductionJobFGDetails object = mDataset.get(position);
        // A null code clears the text the recycled view last held.
        if(object.code != null){
            holder.lblProductName.setText(object.code.toUpperCase());
        }else{
            holder.lblProductName.setText("");
        }
        // A null code clears the text so a recycled row does not keep an earlier value.
        if(object.posTaxCode != null){
            holder.lblItemCode.setText(object.posTaxCode.toUpperCase());
        }else{
            holder.lblItemCode.setText("");
        }
        // Price is shown as the plain string form of the value, with no number formatting.
        holder.lblitemtype.setText(object.posPrice+"" );

        // Colours are set from the stored flag on every bind, so a recycled view shows the right
        // state for its new item.
        if(object.isSelected){
            holder.lblProductName.setTextColor(mContext.getResources().getColor(R.color.info));
            holder.lblItemCode.setTextColor(mContext.getResources().getColor(R.color.info));
            holder.lblitemtype.setTextColor(mContext.getResources().getColor(R.color.info));
        }else{
            holder.lblProductName.setTextColor(mContext.getResources().getColor(R.color.black));
            holder.lblItemCode.setTextColor(mContext.getResources().getColor(R.color.black));
            holder.lblitemtype.setTextColor(mContext.getResources().getColor(R.color.black));
        }

        // The tap recolours the row directly instead of calling notify, so only this view changes
        // and the flag and colours stay in step.
        holder.container.setOnClickListener(view -> {
            if(!object.isSelected){
                holder.lblProductName.setTextColor(mContext.getResources().getColor(R.color.info));
                holder.lblItemCode.setTextColor(mContext.getResources().getColor(R.color.info));
                holder.lblitemtype.setTextColor(mContext.getResources().getColor(R.color.info));
                object.isSelected = true;
            }else{
                holder.lblProductName.setTextColor(mContext.getResources().getColor(R.color.black));
                holder.lblItemCode.setTextColor(mContext.getResources().getColor(R.color.black));
                holder.lblitemtype.setTextColor(mContext.getResources().getColor(R.color.black));
                object.isSelected = false;
            }
            // Called after the flag flips, so the host sees the item's new selection state.
            holder.bind(object, position, mListener);
        });

    }

    @Override
    public int getItemCount() {
        return mDataset.size();
    }

    /**
     * No listener is passed in, so click notices reach only a context that implements
     * OnItemClickListener, through bind.
     */
    public ProductionJobItemsSelectorRecyclerViewAdapter(Context context, List<JsonProductionJobFGDetails> myDataset) {
        mContext = context;
        mDataset = myDataset;
    }

    /**
     * Builds a new list of the flagged items in dataset order; it is empty when nothing is
     * selected.
     */
    public List<JsonProductionJobFGDetails> getSelectItems() {

        List<JsonProductionJobFGDetails> items = new ArrayList<>();
        for(JsonProductionJobFGDetails obj : mDataset){
            if(obj.isSelected){
                items.add(obj);
            }
        }
        return items;
    }

    public List<JsonProductionJobFGDetails> getItems() {
        return mDataset;
    }

    public interface OnItemClickListener {
        void onItemClick(JsonProductionJobFGDetails item, int position);
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public final LinearLayout container;
        public final TextView lblItemCode, lblProductName, lblitemtype;
        public final ImageView imgSelect;

        public final CardView imgBorder;

        public ViewHolder(View v) {
            super(v);
            container = (LinearLayout) v.findViewById(R.id.container);
            lblItemCode = (TextView) v.findViewById(R.id.lbl_product_code);
            lblProductName = (TextView) v.findViewById(R.id.lbl_product_name);
            imgSelect = (ImageView) v.findViewById(R.id.img_select);
            imgBorder = (CardView) v.findViewById(R.id.image_border);
            lblitemtype = (TextView) v.findViewById(R.id.lbl_item_type);

        }

        // Notifies the hosting context, if it listens for item clicks
        public void bind(final JsonProductionJobFGDetails item, final int position, final OnItemClickListener listener) {

            if (mContext instanceof OnItemClickListener) {
                ((OnItemClickListener) mContext).onItemClick(item, position);
            }

        }

    }

}
