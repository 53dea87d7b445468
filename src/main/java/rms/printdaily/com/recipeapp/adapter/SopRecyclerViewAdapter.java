/*
 * Shows SOPs as cards with a capitalised name, the author, and a picture that Picasso loads from a
 * base URL picked by the SERVERMODE preference. mDataset keeps the full list, and a name filter
 * swaps mDatasetFiltered, which binding, counting and getItems read. A tap reports the item and
 * its position in the filtered list to the listener. Unlike the category adapter, a null name is
 * tolerated both when shown and when filtered.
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
import rms.printdaily.com.recipeapp.object.JsonSopObject;

public class SopRecyclerViewAdapter extends RecyclerView.Adapter<SopRecyclerViewAdapter.ViewHolder> implements Filterable {

    private List<JsonSopObject> mDataset;
    /**
     * Shown list; at first the same list object as mDataset, and replaced only in publishResults.
     */
    private List<JsonSopObject> mDatasetFiltered;
    private OnItemClickListener mListener;
    private Context mContext;

    public SopRecyclerViewAdapter(List<JsonSopObject> myDataset, Context context, OnItemClickListener listener) {
        mContext = context;
        mListener = listener;
        mDataset = myDataset;
        mDatasetFiltered = myDataset;
    }

    @Override
    public SopRecyclerViewAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.recycler_view_item_sop_item_new, parent, false);
        return new SopRecyclerViewAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final SopRecyclerViewAdapter.ViewHolder holder, int position) {
        // Positions refer to the filtered list, so mDatasetFiltered must be read here.
        final JsonSopObject obj = mDatasetFiltered.get(position);
        String baseURL = "";
        HelperPrefs prefs = new HelperPrefs(mContext);
        // 0 selects localURL and 1 selects blobURL; any other value leaves the prefix empty and
        // image paths are used unchanged.
        if (prefs.GetPrefFloat("SERVERMODE") == 0) {
            baseURL = mContext.getString(R.string.localURL);
        } else if (prefs.GetPrefFloat("SERVERMODE") == 1) {
            baseURL = mContext.getString(R.string.blobURL);
        }

        //Recipe Name
        String categoryName = obj.name == null ? "" : obj.name.toLowerCase();
        // A null name is shown as empty, and an empty name is left as is. Otherwise lowercases
        // everything, then capitalises the first letter, e.g. "cLEAN FRYER" becomes "Clean fryer".
        if (!categoryName.isEmpty()) {
            categoryName = categoryName.substring(0,1).toUpperCase() + categoryName.substring(1);
        }
        holder.lblRecipeName.setText(categoryName);
        // createdBy is shown as given, with no capitalisation.
        holder.lblAuthor.setText(obj.createdBy);

        // Thumbnail first, then the full image if HelperMisc.IsImageExist accepts it, else the
        // uploading placeholder. A null or empty imageLocation gives the empty placeholder without
        // a centerCrop.
        if (obj.imageLocation != null) {
            if (!obj.imageLocation.equals("")) {
                //Show Thumbnail
                if (obj.thumbnail != null && !obj.thumbnail.equals("")) {
                    Picasso.get().load(baseURL + obj.thumbnail).placeholder(R.drawable.empty_placeholder).resize(527, 300).centerCrop().into(holder.imgRecipe);
                } else {
                    //No thumbnail: fall back to the full image if it exists
                    if (HelperMisc.IsImageExist(obj.imageLocation) == true) {
                        Picasso.get().load(baseURL + obj.imageLocation).placeholder(R.drawable.empty_placeholder).resize(527, 300).centerCrop().into(holder.imgRecipe);
                    } else {
                        Picasso.get().load(R.drawable.uploading_placeholder).resize(527, 300).centerCrop().into(holder.imgRecipe);
                    }
                }
            } else {
                Picasso.get().load(R.drawable.empty_placeholder).resize(527, 300).into(holder.imgRecipe);
            }
        } else {
            Picasso.get().load(R.drawable.empty_placeholder).resize(527, 300).into(holder.imgRecipe);
        }

        // Rebinding the click handler on each bind keeps recycled views reporting their current
        // item.
        holder.bind(obj, position, mListener);
    }

    @Override
    public int getItemCount() {
        // Row count of the filtered list, matching the positions used when binding.
        return mDatasetFiltered.size();
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {
                String charString = charSequence.toString();
                List<JsonSopObject> result;
                // An empty query returns mDataset itself and restores the full list.
                if (charString.isEmpty()) {
                    result = mDataset;
                } else {
                    List<JsonSopObject> filteredList = new ArrayList<>();
                    for (JsonSopObject row : mDataset) {

                        //If row.name is null
                        String recipeName = "";
                        // A null name is treated as empty, so such a row matches no non-empty
                        // query and can never make the filter throw.
                        if (row.name != null) {
                            recipeName = row.name;
                        }

                        // NAME match
                        if (recipeName.toLowerCase().contains(charString.toLowerCase())) {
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
                    // FilterResults.values is an Object, so it is cast back to the list type.
                    mDatasetFiltered = (List<JsonSopObject>) filterResults.values;
                    notifyDataSetChanged();
                } else {
                    // Missing results show an empty list.
                    mDatasetFiltered = new ArrayList<>();
                    notifyDataSetChanged();
                }
            }
        };
    }

    /**
     * The shown list, whose indices match the positions passed to onItemClick.
     */
    public List<JsonSopObject> getItems() {
        return mDatasetFiltered;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        public final RelativeLayout container;
        public final ImageView imgRecipe;
        public final TextView lblRecipeName, lblAuthor;

        public ViewHolder(View v) {
            super(v);
            container = v.findViewById(R.id.container);
            imgRecipe = v.findViewById(R.id.image_recipe);
            lblRecipeName = v.findViewById(R.id.label_recipe_name);
            lblAuthor = v.findViewById(R.id.label_author);
        }

        public void bind(final JsonSopObject item, final int position, final SopRecyclerViewAdapter.OnItemClickListener listener) {
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // position was captured at bind time and indexes the filtered list as it stood
                    // then.
                    listener.onItemClick(item, position);
                }
            });
        }
    }

    public interface OnItemClickListener {
        void onItemClick(JsonSopObject item, int position);
    }
}
