/*
 * Shows a recipe's ingredients grouped under headers, from a mixed list of ListItem entries whose
 * getType value picks the row kind: 0 for a group header and 1 for an ingredient. getItemViewType
 * hands that value to RecyclerView, which uses it to choose the layout and holder in
 * onCreateViewHolder and the formatting branch in onBindViewHolder, so both switches must agree
 * with the types the list holds. Ingredient quantities are multiplied by the recipe item quantity
 * given to the constructor. Clicks on ingredient rows reach the shared listener through
 * IngredientViewHolder.bind. The list is edited in place by addItem, removeItem, moveItem and
 * animateTo, each followed by the matching RecyclerView notification.
 */
package rms.printdaily.com.recipeapp.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.text.DecimalFormat;
import java.util.List;

import rms.printdaily.com.recipeapp.R;
import rms.printdaily.com.recipeapp.object.HeaderItem;
import rms.printdaily.com.recipeapp.object.IngredientItem;
import rms.printdaily.com.recipeapp.object.JsonRecipeIngredientObject;
import rms.printdaily.com.recipeapp.object.ListItem;

public class IngredientViewRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context mContext;
    private List<ListItem> mDataset;
    /**
     * Multiplier applied to each ingredient quantity on display; header rows do not use it.
     */
    private Integer mQuantity;
    private OnItemClickListener mListener;

    public class IngredientViewHolder extends RecyclerView.ViewHolder
    {
        public final RelativeLayout container;
        public final TextView lblCategory, lblItemName, lblQuantityUom;

        public IngredientViewHolder(View v)
        {
            super(v);
            container = v.findViewById(R.id.container);
            lblCategory = v.findViewById(R.id.label_category);
            lblItemName = v.findViewById(R.id.label_item_name);
            lblQuantityUom = v.findViewById(R.id.label_quantity_uom);
        }

        public void bind(final JsonRecipeIngredientObject item, final int position, final OnItemClickListener listener) {
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onItemClick(item, position);
                }
            });
        }
    }

    /**
     * Holder for group header rows. It sets no click handler, so taps on headers never reach the
     * listener.
     */
    public class HeaderViewHolder extends RecyclerView.ViewHolder
    {
        public final RelativeLayout container;
        public final TextView lblGroupName;

        public HeaderViewHolder(View v)
        {
            super(v);
            container = v.findViewById(R.id.container);
            lblGroupName = v.findViewById(R.id.label_group_name);
        }
    }

    public interface OnItemClickListener {
        void onItemClick(JsonRecipeIngredientObject item, int position);
    }

    public IngredientViewRecyclerViewAdapter(List<ListItem> myDataset, Context context, Integer recipeItemQuantity, OnItemClickListener listener) {
        mDataset = myDataset;
        mContext = context;
        mListener = listener;
        mQuantity = recipeItemQuantity;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        // Only viewType 0 or 1 produces a holder. Any other value leaves vh null, and null is what
        // is returned.
        RecyclerView.ViewHolder vh = null;
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View v;

        switch (viewType)
        {
            // group header
            case 0:
            {
                v = inflater.inflate(R.layout.recycler_view_item_ingredient_item_view_header, parent, false);
                vh = new HeaderViewHolder(v);
                break;
            }
            // ingredient row
            case 1:
            {
                v = inflater.inflate(R.layout.recycler_view_item_ingredient_item_view, parent, false);
                vh = new IngredientViewHolder(v);
                break;
            }
            default:
                break;
        }

        return vh;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position)
    {
        // The holder's view type decides how both the holder and the list entry are cast. An entry
        // whose getType is 0 must be a HeaderItem and one whose type is 1 must be an
        // IngredientItem, or the cast throws ClassCastException.
        switch (holder.getItemViewType())
        {
            // group header
            case 0:
            {
                HeaderViewHolder vh = (HeaderViewHolder) holder;
                HeaderItem item = (HeaderItem) mDataset.get(position);
                String groupName;

                // A null or blank group name falls back to the ingredients string resource.
                // Otherwise the name is lowercased and then its first letter uppercased, so "MAIN
                // SAUCE" shows as "Main sauce".
                if (item.getGroupName() == null)
                    groupName = mContext.getString(R.string.ingredients);
                else if (item.getGroupName().trim().equals(""))
                    groupName = mContext.getString(R.string.ingredients);
                else
                    groupName = item.getGroupName().toLowerCase();

                groupName = groupName.substring(0, 1).toUpperCase() + groupName.substring(1);

                vh.lblGroupName.setText(groupName);
                break;
            }
            // ingredient row
            case 1:
            {
                IngredientViewHolder vh = (IngredientViewHolder) holder;
                JsonRecipeIngredientObject item = ((IngredientItem) mDataset.get(position)).getIngredient();

                String itemName;

                // Same naming rule as headers but with "-" as the fallback, which keeps the string
                // non-empty for substring(0, 1).
                if (item.itemName == null)
                    itemName = "-";
                else if (item.itemName.trim().equals(""))
                    itemName = "-";
                else
                    itemName = item.itemName.toLowerCase();

                itemName = itemName.substring(0, 1).toUpperCase() + itemName.substring(1);

                // The quantity text is parsed as a float, multiplied by mQuantity and formatted
                // with grouping and at most two decimals. "1500" times 2 shows "3,000", and
                // "0.125" times 1 shows "0.12" under DecimalFormat's default half-even rounding.
                DecimalFormat formatter = new DecimalFormat("#,###.##");
                vh.lblCategory.setText(item.category);
                vh.lblItemName.setText(itemName);
                vh.lblQuantityUom.setText(String.format("%s %s", formatter.format(Float.parseFloat(item.quantity) * mQuantity),  item.unitOfMeasurement.name.toUpperCase()));
                // Reinstalls the click listener on each bind, so a recycled view reports this
                // row's item and position.
                vh.bind(item, position, mListener);
                break;
            }
            default:
        }
    }

    @Override
    public int getItemViewType(int position) {
        // The entry's own type code becomes the viewType passed to onCreateViewHolder and the
        // value read back by holder.getItemViewType in onBindViewHolder.
        return mDataset.get(position).getType();
    }

    @Override
    public int getItemCount() {
        return mDataset.size();
    }

    public List<ListItem> getItems() {
        return mDataset;
    }

    public void addItem(int position, ListItem model) {
        mDataset.add(position, model);
        notifyItemInserted(position);
    }

    public void removeItem(int position) {
        mDataset.remove(position);
        notifyItemRemoved(position);
    }

    public void moveItem(int fromPosition, int toPosition) {
        final ListItem model = mDataset.remove(fromPosition);
        mDataset.add(toPosition, model);
        notifyItemMoved(fromPosition, toPosition);
    }

    /**
     * Runs removals, then additions, then moves, in that fixed order. Headers and ingredients are
     * matched alike through equals, via contains and indexOf.
     */
    public void animateTo(List<ListItem> models) {
        applyAndAnimateRemovals(models);
        applyAndAnimateAdditions(models);
        applyAndAnimateMovedItems(models);
    }

    private void applyAndAnimateRemovals(List<ListItem> newModels) {
        // Walks backwards so each removal does not shift the indexes still to be checked.
        for (int i = mDataset.size() - 1; i >= 0; i--) {
            final ListItem model = mDataset.get(i);
            if (!newModels.contains(model)) {
                removeItem(i);
            }
        }
    }

    private void applyAndAnimateAdditions(List<ListItem> newModels) {
        // A missing model is inserted at its target index. With current [H, I2] and target [H, I1,
        // I2], I1 goes in at 1. Any order still wrong is left to the move pass.
        for (int i = 0, count = newModels.size(); i < count; i++) {
            final ListItem model = newModels.get(i);
            if (!mDataset.contains(model)) {
                addItem(i, model);
            }
        }
    }

    private void applyAndAnimateMovedItems(List<ListItem> newModels) {
        // From the last target slot down, a model found at another index is moved there. Because
        // indexOf returns the first match, equal duplicates resolve to the earliest one.
        for (int toPosition = newModels.size() - 1; toPosition >= 0; toPosition--) {
            final ListItem model = newModels.get(toPosition);
            final int fromPosition = mDataset.indexOf(model);
            if (fromPosition >= 0 && fromPosition != toPosition) {
                moveItem(fromPosition, toPosition);
            }
        }
    }
}
