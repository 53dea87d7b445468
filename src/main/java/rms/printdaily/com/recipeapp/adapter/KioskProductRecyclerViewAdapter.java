/*
 * Shows kiosk products as rows of image, name and price, built from a list handed in by the caller
 * and read directly on each bind. onBindViewHolder picks the price, formats it and loads the
 * picture through Picasso. It then wires the row's click to the shared listener through
 * ViewHolder.bind, which reports the product and its adapter position back to the caller.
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
import rms.printdaily.com.recipeapp.helper.HelperNumber;
import rms.printdaily.com.recipeapp.object.KioskProductObject;

public class KioskProductRecyclerViewAdapter extends RecyclerView.Adapter<KioskProductRecyclerViewAdapter.ViewHolder> {

    /**
     * The caller's list itself, as assigned in the constructor; getItemCount and onBindViewHolder
     * read it on each call, so changes to it show once the caller notifies the adapter.
     */
    private List<KioskProductObject> mDataset;
    private Context mContext;
    private OnItemClickListener mListener;

    public class ViewHolder extends RecyclerView.ViewHolder {

        public final LinearLayout container;
        public final ImageView imgProduct;
        public final TextView lblProductName;
        public final TextView lblPrice;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            container = itemView.findViewById(R.id.container);
            imgProduct = itemView.findViewById(R.id.image_product);
            lblProductName = itemView.findViewById(R.id.lbl_product_name);
            lblPrice = itemView.findViewById(R.id.label_price);
        }

        /**
         * Sets a fresh click listener on each bind, replacing the one left from the holder's
         * previous row, so a click reports the item and position from the latest bind.
         */
        public void bind(final KioskProductObject item, final int position, final OnItemClickListener listener) {
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onItemClick(item, position);
                }
            });
        }
    }

    public interface OnItemClickListener {
        void onItemClick(KioskProductObject item, int position);
    }

    public KioskProductRecyclerViewAdapter(List<KioskProductObject> myDataset, Context context, OnItemClickListener listener) {
        mDataset = myDataset;
        mContext = context;
        mListener = listener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.rv_kiosk_product_item,parent,false);

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull KioskProductRecyclerViewAdapter.ViewHolder holder, final int position) {
        final KioskProductObject object = mDataset.get(position);

        // The hot price wins unless it is zero; for example hot 0 and cold 8.5 gives 8.5, while
        // hot 9 and cold 8.5 gives 9.
        Double price = object.hotPrice == 0 ? object.coldPrice : object.hotPrice;

        String prefix = object.pricePrefix;

        // In DecimalFormat pattern syntax "#,##0.00" asks for comma grouping and exactly two
        // decimals, so a prefix "From " and price 1234.5 would read "From RM 1,234.50".
        String outputPrice = prefix + "RM " + HelperNumber.Formatter(price, "#,##0.00");

        holder.lblProductName.setText(object.name);
        holder.lblPrice.setText(outputPrice);

        // Picasso scales the image to fill 600 by 450 pixels and crops whatever overflows before
        // placing it in the reused ImageView.
        Picasso.get()
                .load(object.imageResource)
                .resize(600, 450)
                .centerCrop()
                .into(holder.imgProduct);

        holder.bind(object, position, mListener);
    }

    @Override
    public int getItemCount() {
        return mDataset.size();
    }

    public List<KioskProductObject> getItems() {
        return mDataset;
    }
}
