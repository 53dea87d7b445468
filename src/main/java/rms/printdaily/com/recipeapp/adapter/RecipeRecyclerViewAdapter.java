/*
 * Shows a searchable list of recipes as cards with a name, author and Picasso-loaded image, and
 * reports taps to a listener. The adapter keeps two lists that start as the same list passed to
 * the constructor: mDataset holds every recipe and mDatasetFiltered holds the rows on screen.
 * getFilter rebuilds mDatasetFiltered from mDataset by a case-insensitive name match, and binding,
 * counting, getItems and click positions all go through the filtered list.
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
import rms.printdaily.com.recipeapp.object.JsonRecipeObject;

public class RecipeRecyclerViewAdapter extends RecyclerView.Adapter<RecipeRecyclerViewAdapter.ViewHolder> implements Filterable {

    private Context mContext;
    private OnItemClickListener mListener;
    /**
     * Unfiltered source list; performFiltering reads this one for every query.
     */
    private List<JsonRecipeObject> mDataset;
    /**
     * Rows currently shown; after an empty query it is the same list object as mDataset.
     */
    private List<JsonRecipeObject> mDatasetFiltered;

    public RecipeRecyclerViewAdapter(List<JsonRecipeObject> myDataset, Context context, OnItemClickListener listener) {
        mContext = context;
        mListener = listener;
        mDataset = myDataset;
        mDatasetFiltered = myDataset;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.recycler_view_item_recipe_item_new, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, final int position) {
        String urlPhoto = "";
        // The position indexes the filtered list, matching getItemCount.
        final JsonRecipeObject item = mDatasetFiltered.get(position);
        HelperPrefs prefs = new HelperPrefs(mContext);
        // Image base URL depends on the configured server mode
        if (HelperPrefs.GetPrefFloat("SERVERMODE") == 0) {
            urlPhoto = mContext.getString(R.string.localURL);
        } else if (HelperPrefs.GetPrefFloat("SERVERMODE") == 1) {
            urlPhoto = mContext.getString(R.string.blobURL);
        }

        // A null name is shown as empty, and an empty name is left as is. Otherwise the
        // name is lower-cased and then its first letter is raised, e.g. "GREEN CURRY" becomes
        // "Green curry".
        String lowerFirstString = item.name == null ? "" : item.name;
        String recipeName = lowerFirstString.toLowerCase();
        String capitalizeFirstLetter = recipeName.isEmpty() ? recipeName : recipeName.substring(0, 1).toUpperCase() + recipeName.substring(1);

        holder.lblRecipeName.setText(capitalizeFirstLetter);
        holder.lblAuthor.setText(item.createdBy);

        // Image choice: a null or empty imageLocation gives the empty placeholder, resized without
        // cropping. A non-empty thumbnail is loaded in preference to the full image. Otherwise the
        // full image is loaded only when HelperMisc.IsImageExist returns true for its path, and
        // the uploading placeholder is shown when it returns false.
        if (item.imageLocation == null) {
            Picasso.get().load(R.drawable.empty_placeholder).resize(527, 300).into(holder.imgRecipe);
        } else if (!item.imageLocation.equals("")) {
            if (item.thumbnail == null || item.thumbnail.equals("")) {
                if (HelperMisc.IsImageExist(item.imageLocation)) {
                    Picasso.get().load(urlPhoto + item.imageLocation).placeholder(R.drawable.empty_placeholder).resize(527, 300).centerCrop().into(holder.imgRecipe);
                } else {
                    Picasso.get().load(R.drawable.uploading_placeholder).resize(527, 300).centerCrop().into(holder.imgRecipe);
                }
            } else {
                Picasso.get().load(urlPhoto + item.thumbnail).placeholder(R.drawable.empty_placeholder).resize(527, 300).centerCrop().into(holder.imgRecipe);
            }
        } else {
            Picasso.get().load(R.drawable.empty_placeholder).resize(527, 300).into(holder.imgRecipe);
        }

        // The click listener is replaced on every bind, so a recycled row reports the recipe it
        // currently shows.
        holder.bind(item, position, mListener);
    }

    @Override
    public int getItemCount() {
        return mDatasetFiltered.size();
    }

    @Override
    public Filter getFilter() {
        // Each call builds a new Filter. performFiltering runs on a worker thread and
        // publishResults on the main thread, so only publishResults replaces mDatasetFiltered.
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {
                String charString = charSequence.toString();
                List<JsonRecipeObject> resultList;
                // An empty query restores the full list by reference. Otherwise matching ignores
                // case, so "cur" keeps "Green Curry".
                if (charString.isEmpty()) {
                    resultList = mDataset;
                } else {
                    List<JsonRecipeObject> filteredList = new ArrayList<>();
                    for (JsonRecipeObject recipe : mDataset) {
                        String recipeName = "";

                        // A null name is matched as an empty string, which contains no non-empty
                        // query, so unnamed recipes never appear in results for a typed query.
                        if (recipe.name == null){
                            recipeName = "";
                        }else{
                            recipeName = recipe.name;
                        }

                        boolean isRecipeNameLowerCaseStringExists = recipeName.toLowerCase().contains(charString.toLowerCase());

                        if (isRecipeNameLowerCaseStringExists) {
                            filteredList.add(recipe);
                        }

                    }
                    resultList = filteredList;
                }

                FilterResults filterResults = new FilterResults();
                filterResults.values = resultList;
                return filterResults;
            }

            @SuppressWarnings("unchecked")
            @Override
            protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                // Missing results clear the displayed list; both branches call
                // notifyDataSetChanged so every row is rebound.
                if (filterResults != null && filterResults.values != null) {
                    mDatasetFiltered = (List<JsonRecipeObject>) filterResults.values;
                    notifyDataSetChanged();
                } else {
                    mDatasetFiltered = new ArrayList<JsonRecipeObject>();
                    notifyDataSetChanged();
                }
            }
        };
    }

    /**
     * Holds the row's views, found once when the row is inflated.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public final RelativeLayout container;
        public final ImageView imgRecipe;
        public final TextView lblRecipeName, lblAuthor;

        public ViewHolder(View view) {
            super(view);

            container = view.findViewById(R.id.container);
            imgRecipe = view.findViewById(R.id.image_recipe);
            lblRecipeName = view.findViewById(R.id.label_recipe_name);
            lblAuthor = view.findViewById(R.id.label_author);
        }

        /**
         * The item and position are captured at bind time and passed unchanged to the listener on
         * each click.
         */
        public void bind(final JsonRecipeObject item, final int position, final OnItemClickListener listener) {
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onItemClick(item, position);
                }
            });
        }
    }

    /**
     * Returns the filtered list object itself, matching what is on screen.
     */
    public List<JsonRecipeObject> getItems() {
        return mDatasetFiltered;
    }

    public interface OnItemClickListener {
        void onItemClick(JsonRecipeObject item, int position);
    }

}
