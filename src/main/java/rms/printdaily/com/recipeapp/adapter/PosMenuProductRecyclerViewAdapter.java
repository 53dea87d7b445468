/*
 * Shows menu products as selectable tiles with a name, a price and an image, and narrows them by
 * name. The constructor stores the caller's list as both the full and the displayed list; the
 * filter swaps in a new displayed list. onBindViewHolder chooses an image source from a stored
 * server-mode preference and the product's image fields, then bind wires the tile so that tapping
 * it flips the product's selected flag, shows or hides the tick image, and reports the product to
 * the listener.
 */
package rms.printdaily.com.recipeapp.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import rms.printdaily.com.recipeapp.R;
import rms.printdaily.com.recipeapp.helper.HelperMisc;
import rms.printdaily.com.recipeapp.helper.HelperNumber;
import rms.printdaily.com.recipeapp.helper.HelperPrefs;
import rms.printdaily.com.recipeapp.object.JsonPosMenuProductObject;

public class PosMenuProductRecyclerViewAdapter
        extends
            RecyclerView.Adapter<PosMenuProductRecyclerViewAdapter.ViewHolder>
        implements
            Filterable {

    /** Preserve a reference to the data (items) in an array. **/
    private List<JsonPosMenuProductObject> mDataset;
    /** Preserve a reference to the filtered data (items) in an array **/
    private List<JsonPosMenuProductObject> mDatasetFiltered; // Search Function
    /** Preserve a reference to context **/
    private Context mContext;
    /** Click Interface **/
    private OnItemClickListener mListener;
    public interface OnItemClickListener {
        void onItemClick(JsonPosMenuProductObject item, int position);
    }

    /**
     * <p>Class to implement ViewHolder Pattern.</p>
     *
     * Provide a reference to the views for each data item
     * Complex data items may need more than one view per item, and
     * you provide access to all the views for a data item in a view holder
     */
    public class ViewHolder extends RecyclerView.ViewHolder {

        public final RelativeLayout container;
        public final ImageView imgProduct;
        public final ImageView imgSelected;
        public final TextView lblProductName;
        public final TextView lblPrice;

        public ViewHolder(View itemView) {
            super(itemView);

            container = itemView.findViewById(R.id.container);
            imgProduct =  itemView.findViewById(R.id.image_product);
            imgSelected =  itemView.findViewById(R.id.image_selected);
            lblProductName = itemView.findViewById(R.id.lbl_product_name);
            lblPrice = itemView.findViewById(R.id.label_price);
        }

        /**
         * The same handler is attached to the image, the tick, the name and the price, so a tap
         * anywhere on these toggles selection once and then calls the listener with the product's
         * new state.
         */
        public void bind(final JsonPosMenuProductObject item, final int position, final OnItemClickListener listener) {

            imgProduct.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    item.toggleSelected();
                    // Writes the same object back at the bound position; the selected flag already
                    // lives on the object, so the list entry is unchanged in content.
                    mDatasetFiltered.set(position, item);
                    // The tick is updated directly on this holder instead of through a notify, so
                    // the row does not rebind.
                    imgSelected.setVisibility(item.isSelected?View.VISIBLE:View.GONE);
                    listener.onItemClick(item, position);
                }
            });

            imgSelected.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    item.toggleSelected();
                    mDatasetFiltered.set(position, item);
                    imgSelected.setVisibility(item.isSelected?View.VISIBLE:View.GONE);
                    listener.onItemClick(item, position);
                }
            });

            lblProductName.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    item.toggleSelected();
                    mDatasetFiltered.set(position, item);
                    imgSelected.setVisibility(item.isSelected?View.VISIBLE:View.GONE);
                    listener.onItemClick(item, position);
                }
            });

            lblPrice.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    item.toggleSelected();
                    mDatasetFiltered.set(position, item);
                    imgSelected.setVisibility(item.isSelected?View.VISIBLE:View.GONE);
                    listener.onItemClick(item, position);
                }
            });
        }
    }

    /**
     * <p>Class Constructor.</p>
     *
     * @param myDataset DataSet
     */
    public PosMenuProductRecyclerViewAdapter(
            List<JsonPosMenuProductObject> myDataset, Context context, OnItemClickListener listener
    ) {

        this.mContext = context;
        this.mListener = listener;

        this.mDataset = myDataset;
        // Both fields share the caller's list, so a selection made through a click is visible in
        // the caller's list as well.
        this.mDatasetFiltered = myDataset;
    }

    /** Create new views (invoked by the layout manager) **/
    @Override
    public PosMenuProductRecyclerViewAdapter.ViewHolder onCreateViewHolder (
            ViewGroup parent, int viewType
    ) {

        //Reference to our layout for each row
        View v;
        v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.recycler_view_posmenuproduct_item, parent, false);

        return new ViewHolder(v);
    }

    /** Replace the contents of a view (invoked by the layout manager) **/
    @Override
    public void onBindViewHolder(
            final PosMenuProductRecyclerViewAdapter.ViewHolder vh,
            final int position
    ) {
        // The selected flag is stored on the product, so a recycled tile shows the correct tick
        // for whichever product it is now bound to.
        final JsonPosMenuProductObject obj = mDatasetFiltered.get(position);

        // Pick the image base URL by server mode
        new HelperPrefs(mContext);
        String baseURL;
        // A stored SERVERMODE of 0 prefixes image paths with the localURL string and 1 with the
        // blobURL string; any other value leaves the prefix empty so the stored path is loaded as
        // it stands. HelperPrefs is constructed with the context before the preference is read.
        if(HelperPrefs.GetPrefFloat("SERVERMODE") == 0){
            baseURL = mContext.getString(R.string.localURL);
        }
        else if(HelperPrefs.GetPrefFloat("SERVERMODE") == 1){
            baseURL = mContext.getString(R.string.blobURL);
        }
        else{
            baseURL = "";
        }

        // A null obj.name is shown as empty, matching how the filter treats it.
        vh.lblProductName.setText(obj.name == null ? "" : obj.name.toUpperCase());
        vh.imgSelected.setVisibility(obj.isSelected?View.VISIBLE:View.GONE);
        // Prices are shown with two decimals and thousands separators, e.g. a unit price of 1234.5
        // gives "RM 1,234.50".
        vh.lblPrice.setText("RM " + HelperNumber.Formatter(Double.valueOf(obj.unitPrice), "#,##0.00"));


        // A null or empty imageLocation shows the empty placeholder; otherwise a non-empty
        // thumbnail is preferred over the full image.
        if(obj.imageLocation != null){
            if(!obj.imageLocation.equals("")) {
                // Remote images are resized to 527x300 and centre-cropped, with the empty
                // placeholder shown while loading.
                if (obj.thumbnail != null && !obj.thumbnail.equals("")) {
                    //Thumbnail
                    Picasso.get().load(baseURL + obj.thumbnail)
                            .placeholder(R.drawable.empty_placeholder)
                            .resize(527, 300)
                            .centerCrop()
                            .into(vh.imgProduct);
                } else {
                    // When HelperMisc.IsImageExist rejects the image location, the uploading
                    // placeholder is shown instead of a remote load.
                    if(HelperMisc.IsImageExist(obj.imageLocation)){
                        Picasso.get().load(baseURL + obj.imageLocation)
                                .placeholder(R.drawable.empty_placeholder)
                                .resize(527, 300)
                                .centerCrop()
                                .into(vh.imgProduct);
                    }else{
                        Picasso.get().load(R.drawable.uploading_placeholder)
                                .resize(527, 300)
                                .centerCrop()
                                .into(vh.imgProduct);
                    }

                }
            }else{
                // The placeholder here is resized but not cropped, unlike the remote images.
                Picasso.get().load(R.drawable.empty_placeholder)
                        .resize(527, 300)
                        .into(vh.imgProduct);
            }
        }else{
            Picasso.get().load(R.drawable.empty_placeholder)
                    .resize(527, 300)
                    .into(vh.imgProduct);
        }

        vh.imgProduct.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                obj.toggleSelected();
                mDatasetFiltered.set(position, obj);
                vh.imgSelected.setVisibility(obj.isSelected?View.VISIBLE:View.GONE);
            }
        });

        vh.imgSelected.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                obj.toggleSelected();
                mDatasetFiltered.set(position, obj);
                vh.imgSelected.setVisibility(obj.isSelected?View.VISIBLE:View.GONE);
            }
        });

        vh.lblProductName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                obj.toggleSelected();
                mDatasetFiltered.set(position, obj);
                vh.imgSelected.setVisibility(obj.isSelected?View.VISIBLE:View.GONE);
            }
        });

        vh.lblPrice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                obj.toggleSelected();
                mDatasetFiltered.set(position, obj);
                vh.imgSelected.setVisibility(obj.isSelected?View.VISIBLE:View.GONE);
            }
        });

        //Set OnClick Listener for each entity
        vh.bind(obj, position, mListener);
    }

    /**
     * Counts the filtered list, so only matching products can be bound.
     */
    @Override
    public int getItemCount() { return mDatasetFiltered.size(); }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {
                String charString = charSequence.toString();
                List<JsonPosMenuProductObject> result;
                // An empty query restores the full list object itself, not a copy, so selections
                // made while unfiltered still land in the caller's list.
                if (charString.isEmpty()) {
                    result = mDataset;
                } else {
                    List<JsonPosMenuProductObject> filteredList = new ArrayList<>();

                    for (JsonPosMenuProductObject row : mDataset) {
                        // A null name is treated as empty, so it matches no non-empty query, e.g.
                        // query "tea" keeps "Green Tea" but not a product with no name.
                        String productName = row.name == null?"":row.name;

                        if (productName.toLowerCase().contains(charString.toLowerCase()) ) {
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
                // Missing results clear the display instead of keeping the old rows.
                if (filterResults != null && filterResults.values != null) {
                    mDatasetFiltered = (List<JsonPosMenuProductObject>) filterResults.values;
                    notifyDataSetChanged();
                } else {
                    mDatasetFiltered = new ArrayList<>();
                    notifyDataSetChanged();
                }
            }
        };
    }
    /**
     * Returns the products currently displayed, with their selected flags, which is the filtered
     * list after a search.
     */
    public List<JsonPosMenuProductObject> getItems(){ return mDatasetFiltered; }
}
