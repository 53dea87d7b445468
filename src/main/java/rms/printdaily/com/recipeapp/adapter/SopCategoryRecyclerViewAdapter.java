/*
 * Shows SOP categories as cards and loads each card's picture with Picasso from a server base URL
 * that a stored preference picks. Each card has the name with only its first letter capitalised,
 * the description, and a star for complimentary categories. mDataset keeps the full list, and the
 * name filter swaps mDatasetFiltered, which binding, counting and getItems all read. A tap on a
 * card passes the listener the item and its position in the filtered list. A category whose
 * isVisible is false keeps its row, but that row's container is set to GONE.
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
import rms.printdaily.com.recipeapp.helper.HelperPrefs;
import rms.printdaily.com.recipeapp.object.JsonSopCategoryObject;

public class SopCategoryRecyclerViewAdapter extends RecyclerView.Adapter<SopCategoryRecyclerViewAdapter.ViewHolder> implements Filterable {

    /**
     * Full list given at construction; every filter pass searches this list and never the
     * currently filtered one.
     */
    private List<JsonSopCategoryObject> mDataset;
    /**
     * List currently on screen. It starts as the very same list object as mDataset and is replaced
     * only by publishResults, so every position handed out by this adapter indexes into it.
     */
    private List<JsonSopCategoryObject> mDatasetFiltered;
    private OnItemClickListener mListener;
    private Context mContext;

    public SopCategoryRecyclerViewAdapter(List<JsonSopCategoryObject> myDataset, Context context, OnItemClickListener listener) {
        mContext = context;
        mListener = listener;
        mDataset = myDataset;
        mDatasetFiltered = myDataset;
    }

    @Override
    public SopCategoryRecyclerViewAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated without attaching to parent, since RecyclerView attaches the holder's view
        // itself.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.recycler_view_item_category_item_new	, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // position counts rows of the filtered list, so reading mDataset here would show the wrong
        // item once a query is active.
        final JsonSopCategoryObject obj = mDatasetFiltered.get(position);


        // SERVERMODE 0 selects localURL and 1 selects blobURL; any other value leaves the prefix
        // empty, so image paths are loaded exactly as stored.
        String baseURL = "";
        HelperPrefs prefs = new HelperPrefs(mContext);
        if (prefs.GetPrefFloat("SERVERMODE") == 0) {
            baseURL = mContext.getString(R.string.localURL);
        } else if (prefs.GetPrefFloat("SERVERMODE") == 1) {
            baseURL = mContext.getString(R.string.blobURL);
        }

        //Category Name
        String categoryName = obj.name.toLowerCase();
        // obj.name must be non-null and at least one character long here. Example: "DAILY
        // CLEANING" is lowercased to "daily cleaning" and becomes "Daily cleaning".
        categoryName = categoryName.substring(0,1).toUpperCase() + categoryName.substring(1);
        holder.lblRecipeName.setText(categoryName);
        holder.lblRecipeDescription.setText(obj.description);

        // Both branches set visibility because a recycled holder still carries the previous row's
        // star.
        if(obj.isComplimentary == true){
            holder.imgStar.setVisibility(View.VISIBLE);
        } else {
            holder.imgStar.setVisibility(View.GONE);
        }

        // Image order: the thumbnail if set, otherwise the full image if HelperMisc.IsImageExist
        // accepts it, otherwise the uploading placeholder. A null or empty imageLocation gives the
        // empty placeholder, and the thumbnail is then never consulted.
        if (obj.imageLocation != null) {
            if (!obj.imageLocation.equals("")) {
                //Show Thumbnail
                if (obj.thumbnail != null && !obj.thumbnail.equals("")) {
                    // Unlike the other branches, the thumbnail is resized to 527x300 without
                    // centerCrop.
                    Picasso.get().load(baseURL + obj.thumbnail).placeholder(R.drawable.sop_empty_placeholder).resize(527, 300).into(holder.imgCategory);
                } else {
                        //No thumbnail: fall back to the full image if it exists
                        if (HelperMisc.IsImageExist(obj.imageLocation) == true) {
                            Picasso.get().load(baseURL + obj.imageLocation).placeholder(R.drawable.sop_empty_placeholder).resize(527, 300).centerCrop().into(holder.imgCategory);
                        } else {
                            Picasso.get().load(R.drawable.uploading_placeholder).resize(527, 300).centerCrop().into(holder.imgCategory);
                        }
                    }
            } else {
                Picasso.get().load(R.drawable.sop_empty_placeholder).resize(527, 300).centerCrop().into(holder.imgCategory);
            }
        } else {
            Picasso.get().load(R.drawable.sop_empty_placeholder).resize(527, 300).centerCrop().into(holder.imgCategory);
        }

        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) holder.container.getLayoutParams();

        // Hides the card's container for invisible categories; as with the star, both states are
        // set so a recycled holder does not keep an old value.
        if (obj.isVisible == true) {
            holder.container.setVisibility(View.VISIBLE);
        } else {
            holder.container.setVisibility(View.GONE);
        }
        // The click handler is rebound on every bind so that a recycled view reports its current
        // item and not the one it showed before.
        holder.bind(obj, position, mListener);
    }

    @Override
    public int getItemCount() {
        // The row count follows the filtered list, so it matches the positions used in
        // onBindViewHolder.
        return mDatasetFiltered.size();
    }

    @Override
    public Filter getFilter() {
        // Android runs performFiltering on a worker thread and then publishResults on the UI
        // thread, which is where the shown list is swapped.
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {
                String charString = charSequence.toString();
                List<JsonSopCategoryObject> result;
                // An empty query returns mDataset itself, which restores the full list.
                if (charString.isEmpty()) {
                    result = mDataset;
                } else {
                    List<JsonSopCategoryObject> filteredList = new ArrayList<>();
                    for (JsonSopCategoryObject row : mDataset) {

                        // NAME match
                        if (row.name.toLowerCase().contains(charString.toLowerCase())) {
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
                    // FilterResults.values is typed Object, hence the cast back to the list type.
                    mDatasetFiltered = (List<JsonSopCategoryObject>) filterResults.values;
                    notifyDataSetChanged();
                } else {
                    // Missing results show an empty list rather than keeping the old rows.
                    mDatasetFiltered = new ArrayList<>();
                    notifyDataSetChanged();
                }
            }
        };
    }

    /**
     * Returns the shown list, so its indices agree with the positions passed to onItemClick.
     */
    public List<JsonSopCategoryObject> getItems() {
        return mDatasetFiltered;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        public final RelativeLayout container;
        public final ImageView imgCategory, imgStar;
        public final TextView lblRecipeName, lblRecipeDescription;

        public ViewHolder(View v) {
            super(v);
            container = v.findViewById(R.id.container);
            imgCategory = v.findViewById(R.id.image_category);
            imgStar = v.findViewById(R.id.image_star);
            lblRecipeName = v.findViewById(R.id.label_recipe_name);
            lblRecipeDescription = v.findViewById(R.id.label_recipe_description);
        }

        public void bind(final JsonSopCategoryObject item, final int position, final OnItemClickListener listener) {
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // position is the value captured when the holder was bound; it indexes the
                    // filtered list as it stood then.
                    listener.onItemClick(item, position);
                }
            });
        }
    }

    public interface OnItemClickListener {
        void onItemClick(JsonSopCategoryObject item, int position);
    }
}
