/*
 * Shows a recipe's ingredients as rows, one per JsonRecipeIngredientObject, with each quantity
 * multiplied by the recipe item quantity given to the constructor. onBindViewHolder formats a row
 * and passes its item and position to ViewHolder.bind, which routes the row's click to the shared
 * listener. The list given to the constructor is kept and edited in place. addItem, removeItem and
 * moveItem change it and send the matching RecyclerView notification. animateTo reshapes it toward
 * a new list by running removals, then additions, then moves.
 */
package rms.printdaily.com.recipeapp.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import rms.printdaily.com.recipeapp.R;
import rms.printdaily.com.recipeapp.object.JsonRecipeIngredientObject;

public class IngredientRecyclerViewAdapter extends RecyclerView.Adapter<IngredientRecyclerViewAdapter.ViewHolder> {

    private Context mContext;
    private List<JsonRecipeIngredientObject> mDataset;
    /**
     * Multiplier applied to every ingredient quantity when it is displayed.
     */
    private Integer mQuantity;
    private OnItemClickListener mListener;

    public class ViewHolder extends RecyclerView.ViewHolder {
        public final RelativeLayout container;
        public final TextView lblCategory, lblItemName, lblQuantityUom;

        public ViewHolder(View v) {
            super(v);
            container = v.findViewById(R.id.container);
            lblCategory = v.findViewById(R.id.label_category);
            lblItemName = v.findViewById(R.id.label_item_name);
            lblQuantityUom = v.findViewById(R.id.label_quantity_uom);
        }

        /**
         * Replaces the row's click listener on each bind, so a recycled view reports the item and
         * position of its latest bind rather than an earlier item.
         */
        public void bind(final JsonRecipeIngredientObject item, final int position, final OnItemClickListener listener) {
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onItemClick(item, position);
                }
            });

        }
    }

    public interface OnItemClickListener {
        void onItemClick(JsonRecipeIngredientObject item, int position);
    }

    public IngredientRecyclerViewAdapter(List<JsonRecipeIngredientObject> myDataset, Context context, Integer recipeItemQuantity, OnItemClickListener listener) {
        mDataset = myDataset;
        mContext = context;
        mListener = listener;
        mQuantity = recipeItemQuantity;
    }

    @Override
    public IngredientRecyclerViewAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.recycler_view_item_ingredient_item_edit, parent, false);
        IngredientRecyclerViewAdapter.ViewHolder vh = new IngredientRecyclerViewAdapter.ViewHolder(v);
        return vh;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position)
    {
        JsonRecipeIngredientObject item = mDataset.get(position);

        String itemName = "-";

        // A null or blank name shows as "-". Any other name is lowercased and then its first
        // character uppercased, so "FLOUR" becomes "Flour". Either way the string is non-empty, so
        // substring(0, 1) below always has a character to take.
        if (item.itemName == null)
            itemName = "-";
        else if (item.itemName.trim().equals(""))
            itemName = "-";
        else
            itemName = item.itemName.toLowerCase();

        itemName = itemName.substring(0, 1).toUpperCase() + itemName.substring(1);

        holder.lblCategory.setText(item.category);
        holder.lblItemName.setText(itemName);
        // The quantity text must parse as a float. It is multiplied by mQuantity and printed with
        // Float.toString, so "0.5" with a multiplier of 3 and a unit named "kg" shows "1.5 KG".
        holder.lblQuantityUom.setText(String.format("%s %s", Float.parseFloat( item.quantity) * mQuantity,  item.unitOfMeasurement.name.toUpperCase()));

        // Visibility is reset first because a recycled row may have hidden this label for a
        // previous item. A null or empty category then hides it again.
        holder.lblCategory.setVisibility(View.VISIBLE);

        try
        {
            if (item.category == null)
                holder.lblCategory.setVisibility(View.GONE);
            else if (item.category.equals(""))
                holder.lblCategory.setVisibility(View.GONE);
            else if (item.category.equals(""))
                holder.lblCategory.setVisibility(View.VISIBLE);
        }
        catch (Exception ex)
        {
            holder.lblCategory.setVisibility(View.GONE);
        }



        holder.bind(item, position, mListener);
    }

    @Override
    public int getItemCount() {
        return mDataset.size();
    }

    public List<JsonRecipeIngredientObject> getItems() {
        return mDataset;
    }

    public void addItem(int position, JsonRecipeIngredientObject model) {
        mDataset.add(position, model);
        notifyItemInserted(position);
    }

    public void removeItem(int position) {
        mDataset.remove(position);
        notifyItemRemoved(position);
    }

    public void moveItem(int fromPosition, int toPosition) {
        final JsonRecipeIngredientObject model = mDataset.remove(fromPosition);
        mDataset.add(toPosition, model);
        notifyItemMoved(fromPosition, toPosition);
    }

    /**
     * Order matters here. Removals first leave only items the target keeps. Additions then insert
     * new ones at their target index, and moves finally reorder what remains. Items are matched
     * through contains and indexOf, so equals decides which items count as the same.
     */
    public void animateTo(List<JsonRecipeIngredientObject> models) {
        applyAndAnimateRemovals(models);
        applyAndAnimateAdditions(models);
        applyAndAnimateMovedItems(models);
    }

    private void applyAndAnimateRemovals(List<JsonRecipeIngredientObject> newModels) {
        // Walks backwards so removing index i does not shift the indexes still to be visited.
        for (int i = mDataset.size() - 1; i >= 0; i--) {
            final JsonRecipeIngredientObject model = mDataset.get(i);
            if (!newModels.contains(model)) {
                removeItem(i);
            }
        }
    }

    private void applyAndAnimateAdditions(List<JsonRecipeIngredientObject> newModels) {
        // Each missing model is inserted at its index in the target list. With current [A, C] and
        // target [B, A, C], B goes in at 0, giving [B, A, C]. Any order still wrong is left to the
        // move pass.
        for (int i = 0, count = newModels.size(); i < count; i++) {
            final JsonRecipeIngredientObject model = newModels.get(i);
            if (!mDataset.contains(model)) {
                addItem(i, model);
            }
        }
    }

    private void applyAndAnimateMovedItems(List<JsonRecipeIngredientObject> newModels) {
        // From the last target slot down, a model found at another index is moved to its target
        // index. With current [B, A] and target [A, B], at toPosition 1 B moves from 0 to 1,
        // giving [A, B]; at 0 A is already in place.
        for (int toPosition = newModels.size() - 1; toPosition >= 0; toPosition--) {
            final JsonRecipeIngredientObject model = newModels.get(toPosition);
            final int fromPosition = mDataset.indexOf(model);
            if (fromPosition >= 0 && fromPosition != toPosition) {
                moveItem(fromPosition, toPosition);
            }
        }
    }
}
