/*
 * Shows the kiosk's main-menu categories, each with a name, remarks and an image, and reports taps
 * on enabled categories to the OnItemClickListener. The adapter reads the caller's list directly,
 * and getItems returns that same list object. onBindViewHolder fills the views, then hands the
 * item to the holder's bind to set or clear the click listener.
 */
package rms.printdaily.com.recipeapp.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import java.util.List;

import rms.printdaily.com.recipeapp.R;
import rms.printdaily.com.recipeapp.object.KioskMainMenuObject;

public class KioskMainMenuRecyclerViewAdapter extends RecyclerView.Adapter<KioskMainMenuRecyclerViewAdapter.ViewHolder>{
    private List<KioskMainMenuObject> mDataset;
    private OnItemClickListener mListener;
    private Context mContext;

    public class ViewHolder extends RecyclerView.ViewHolder {
        public final LinearLayout container;
        public final TextView lblCategoryName;
        public final TextView lblRemarks;
        public final ImageView imgCategory;

        public ViewHolder(View v) {
            super(v);
            container = v.findViewById(R.id.container);
            imgCategory = v.findViewById(R.id.image_category);
            lblCategoryName = v.findViewById(R.id.label_category_name);
            lblRemarks = v.findViewById(R.id.label_remarks);
        }

        /**
         * A disabled item has its listener removed rather than simply not set, because a recycled
         * holder would otherwise keep the listener of the enabled category it showed last and
         * report that one.
         */
        public void bind(final KioskMainMenuObject item, final int position, final OnItemClickListener listener) {
            if(!item.isEnabled){
                itemView.setOnClickListener(null);
                return;
            }
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reports the position passed at bind time.
                    listener.onItemClick(item, position);
                }
            });
        }
    }

    public KioskMainMenuRecyclerViewAdapter(List<KioskMainMenuObject> myDataset, Context context, OnItemClickListener listener) {
        mDataset = myDataset;
        mContext = context;
        mListener = listener;
    }

    @NonNull
    @Override
    public KioskMainMenuRecyclerViewAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.rv_kiosk_mainmenu_item, parent, false);
        ViewHolder vh = new ViewHolder(v);
        return vh;
    }

    @Override
    public void onBindViewHolder(@NonNull KioskMainMenuRecyclerViewAdapter.ViewHolder holder, int position) {
        KioskMainMenuObject dataset = mDataset.get(position);
        holder.lblCategoryName.setText(dataset.categoryName);
        holder.lblRemarks.setText(dataset.remarks);
        // The category image is loaded by Picasso, scaled and center-cropped to 600 by 450 pixels,
        // so every tile has the same size.
        Picasso.get().load(dataset.categoryImageResource).resize(600,450).centerCrop().into(holder.imgCategory);
        holder.bind(dataset, position, mListener);
    }

    @Override
    public int getItemCount() {
        return mDataset.size();
    }

    /**
     * Returns the list passed to the constructor, not a copy.
     */
    public List<KioskMainMenuObject> getItems() {
        return mDataset;
    }

    public interface OnItemClickListener {
        void onItemClick(KioskMainMenuObject item, int position);
    }
}
