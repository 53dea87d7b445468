/*
 * Shows a searchable list of recipe categories as cards, each with a name, description, optional
 * star and a Picasso-loaded image, and reports taps to a listener. The adapter keeps two lists
 * that start as the same list passed to the constructor: mDataset holds every category and
 * mDatasetFiltered holds the rows on screen. getFilter rebuilds mDatasetFiltered from mDataset by
 * a case-insensitive name match and refreshes every row. onBindViewHolder, getItemCount and
 * getItems all read the filtered list, so positions passed to the listener index into it, not into
 * the full dataset.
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

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import rms.printdaily.com.recipeapp.R;
import rms.printdaily.com.recipeapp.helper.HelperMisc;
import rms.printdaily.com.recipeapp.helper.HelperPrefs;
import rms.printdaily.com.recipeapp.object.JsonRecipeCategoryObject;

public class RecipeCategoryRecyclerViewAdapter extends RecyclerView.Adapter<RecipeCategoryRecyclerViewAdapter.ViewHolder> implements Filterable {

    private Context mContext;
    private OnItemClickListener mListener;
    /**
     * Unfiltered source list; performFiltering reads this one for every query, so it must hold
     * every category.
     */
    private List<JsonRecipeCategoryObject> mDataset;
    /**
     * Rows currently shown; replaced each time filter results are published, and after an empty
     * query it is the same list object as mDataset.
     */
    private List<JsonRecipeCategoryObject> mDatasetFiltered;


    public RecipeCategoryRecyclerViewAdapter(List<JsonRecipeCategoryObject> myDataset, Context context, OnItemClickListener listener) {
        mContext = context;
        mListener = listener;
        mDataset = myDataset;
        // Both fields refer to the caller's list until the first filter runs, so changes the
        // caller makes to that list show up in both.
        mDatasetFiltered = myDataset;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.recycler_view_item_category_item_new, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, final int position) {
        String urlPhoto = "";
        // The position indexes the filtered list, matching the count returned by getItemCount.
        final JsonRecipeCategoryObject item = mDatasetFiltered.get(position);
        HelperPrefs prefs = new HelperPrefs(mContext);
        // Image base URL depends on the configured server mode
        if (HelperPrefs.GetPrefFloat("SERVERMODE") == 0) {
            urlPhoto = mContext.getString(R.string.localURL);
        } else if (HelperPrefs.GetPrefFloat("SERVERMODE") == 1) {
            urlPhoto = mContext.getString(R.string.blobURL);
        }

        // The name is lower-cased and then only its first letter is raised, e.g. "BEEF STEW"
        // becomes "Beef stew".
        String lowerFirstString = item.name;
        String recipeName = lowerFirstString.toLowerCase();
        String capitalizeFirstLetter = recipeName.substring(0, 1).toUpperCase() + recipeName.substring(1);

        holder.lblRecipeName.setText(capitalizeFirstLetter);
        holder.lblRecipeDescription.setText(item.description);

        // Both branches set the visibility because a recycled holder keeps whatever state the
        // previous item left on the star.
        if (item.isComplimentary) {
            holder.imgStar.setVisibility(View.VISIBLE);
        } else {
            holder.imgStar.setVisibility(View.GONE);
        }

        // Image choice: a null or empty imageLocation gives the empty placeholder. A non-empty
        // thumbnail is loaded in preference to the full image. Otherwise the full image is loaded
        // only when HelperMisc.IsImageExist returns true for its path, and the uploading
        // placeholder is shown when it returns false. Every branch resizes to 527 by 300.
        if (item.imageLocation == null) {
            Picasso.get().load(R.drawable.empty_placeholder).resize(527, 300).centerCrop().into(holder.imgCategory);
        } else if (!item.imageLocation.equals("")) {
            if (item.thumbnail == null || item.thumbnail.equals("")) {
                if (HelperMisc.IsImageExist(item.imageLocation)) {
                    Picasso.get().load(urlPhoto + item.imageLocation).placeholder(R.drawable.empty_placeholder).resize(527, 300).centerCrop().into(holder.imgCategory);
                } else {
                    Picasso.get().load(R.drawable.uploading_placeholder).resize(527, 300).centerCrop().into(holder.imgCategory);
                }
            } else {
                // The thumbnail branch is the only one here that resizes without centerCrop.
                Picasso.get().load(urlPhoto + item.thumbnail).placeholder(R.drawable.empty_placeholder).resize(527, 300).into(holder.imgCategory);
            }

        } else {
            Picasso.get().load(R.drawable.empty_placeholder).resize(527, 300).centerCrop().into(holder.imgCategory);
        }

        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) holder.container.getLayoutParams();

        // An item that is not visible still counts in getItemCount and keeps its position; only
        // its container is collapsed. Both branches are needed so that a recycled row is shown
        // again for a visible item.
        if (!item.isVisible) {
            holder.container.setVisibility(View.GONE);
        } else {
            holder.container.setVisibility(View.VISIBLE);
        }

        // The click listener is replaced on every bind, so a recycled row reports the item it
        // currently shows.
        holder.bind(item, position, mListener);
    }

    @Override
    public int getItemCount() {
        return mDatasetFiltered.size();
    }

    @Override
    public Filter getFilter() {
        // Each call builds a new Filter. Android's Filter runs performFiltering on a worker thread
        // and publishResults on the main thread, which is why only publishResults touches
        // mDatasetFiltered.
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {
                String charString = charSequence.toString();
                List<JsonRecipeCategoryObject> result;
                // An empty query restores the full list by reference, not as a copy. Otherwise
                // matching ignores case: the query "DES" against "Desserts" and "Drinks" keeps
                // only "Desserts".
                if (charString.isEmpty()) {
                    result = mDataset;
                } else {
                    List<JsonRecipeCategoryObject> filteredList = new ArrayList<>();
                    for (JsonRecipeCategoryObject recipeCategory : mDataset) {
                        String recipeCategoryName = recipeCategory.name;
                        boolean isRecipeCategoryNameLowerCaseStringExists = recipeCategoryName.toLowerCase().contains(charString.toLowerCase());

                        if (isRecipeCategoryNameLowerCaseStringExists) {
                            filteredList.add(recipeCategory);
                        }

                    }
                    result = filteredList;
                }

                FilterResults filterResults = new FilterResults();
                filterResults.values = result;
                return filterResults;
            }

            @SuppressWarnings("unchecked")
            @Override
            protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                // Missing results clear the displayed list instead of leaving the old rows. Both
                // branches call notifyDataSetChanged so the RecyclerView rebinds every row against
                // the new list.
                if (filterResults != null && filterResults.values != null) {
                    mDatasetFiltered = (List<JsonRecipeCategoryObject>) filterResults.values;
                    notifyDataSetChanged();
                } else {
                    mDatasetFiltered = new ArrayList<JsonRecipeCategoryObject>();
                    notifyDataSetChanged();
                }
            }
        };
    }

    /**
     * Looks up the row's views once, when the row is inflated, so binding only sets their
     * contents.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public final RelativeLayout container;
        public final ImageView imgCategory, imgStar;
        public final TextView lblRecipeName, lblRecipeDescription;

        public ViewHolder(View view) {
            super(view);

            container = view.findViewById(R.id.container);
            imgCategory = view.findViewById(R.id.image_category);
            imgStar = view.findViewById(R.id.image_star);
            lblRecipeName = view.findViewById(R.id.label_recipe_name);
            lblRecipeDescription = view.findViewById(R.id.label_recipe_description);
        }

        /**
         * The item and position are captured when the row is bound and are handed unchanged to the
         * listener on each click.
         */
        public void bind(final JsonRecipeCategoryObject item, final int position, final OnItemClickListener listener) {
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onItemClick(item, position);
                }
            });
        }
    }

    /**
     * Returns the filtered list object itself, so the caller sees exactly the rows on screen, in
     * display order.
     */
    public List<JsonRecipeCategoryObject> getItems() {
        return mDatasetFiltered;
    }

    public interface OnItemClickListener {
        void onItemClick(JsonRecipeCategoryObject item, int position);
    }

}
