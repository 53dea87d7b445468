/*
 * Lists SOP entries as a capitalized name over an image and reports row taps to a callback the
 * caller supplies. Each bind reads the SERVERMODE preference to pick a server root, then picks an
 * image source. The thumbnail is used if set; otherwise the full image is used if
 * HelperMisc.IsImageExist accepts its location; otherwise a bundled empty placeholder is shown.
 * animateTo merges a target list into the held one through removal, addition and move passes. Each
 * pass changes the caller's list in place via addItem, removeItem or moveItem and reports the
 * change to the RecyclerView.
 */
package rms.printdaily.com.recipeapp.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import java.util.List;

import rms.printdaily.com.recipeapp.R;
import rms.printdaily.com.recipeapp.helper.HelperMisc;
import rms.printdaily.com.recipeapp.helper.HelperPrefs;
import rms.printdaily.com.recipeapp.object.JsonSopObject;

public class AssetSopViewRecyclerViewAdapter extends RecyclerView.Adapter<AssetSopViewRecyclerViewAdapter.ViewHolder> {

    private List<JsonSopObject> mDataset;
    private AssetSopViewRecyclerViewAdapter.OnItemClickListener mListener;
    private Context mContext;

        // Provide a suitable constructor (depends on the kind of dataset)
        public AssetSopViewRecyclerViewAdapter(List<JsonSopObject> myDataset, Context context, OnItemClickListener listener) {
            mDataset = myDataset;
            mContext = context;
            mListener = listener;
        }

        // Provide a reference to the views for each data item
        // Complex data items may need more than one view per item, and
        // you provide access to all the views for a data item in a view holder
        public class ViewHolder extends RecyclerView.ViewHolder {

            public final RelativeLayout container;
            public final ImageView imgSop;
            public final TextView lblSopName;

            public ViewHolder(View view) {
                super(view);
                container = (RelativeLayout) view.findViewById(R.id.container);
                imgSop = (ImageView) view.findViewById(R.id.image_sop);
                lblSopName = (TextView) view.findViewById(R.id.label_sop_name);
            }

            public void bind(final JsonSopObject item, final int position, final OnItemClickListener clickListener) {

                // Listen for when the element has been touched
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        clickListener.onItemClick(item, position);
                    }
                });
            }
        }

        public interface OnItemClickListener {
            void onItemClick(JsonSopObject item, int position);
        }

        // Create new views (invoked by the layout manager)
        @Override
        public AssetSopViewRecyclerViewAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // create a new view
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.recycler_view_asset_sop_item, parent, false);

            AssetSopViewRecyclerViewAdapter.ViewHolder vh = new AssetSopViewRecyclerViewAdapter.ViewHolder(view);
            return vh;
        }

        // Replace the contents of a view (invoked by the layout manager)
        @Override
        public void onBindViewHolder(AssetSopViewRecyclerViewAdapter.ViewHolder holder, int position) {
            // get element from your dataset at this position
            // replace the contents of the view with that element
            final JsonSopObject sop = mDataset.get(position);

            // Starts empty, so for a SERVERMODE other than 0 or 1 image paths load without a
            // prefix. The root is worked out again on every bind, so a changed preference applies
            // to rows bound afterwards.
            String rootUrl = "";

            new HelperPrefs(mContext);

            if(HelperPrefs.GetPrefFloat("SERVERMODE") == 0)
                rootUrl = mContext.getString(R.string.localURL);
            else if(HelperPrefs.GetPrefFloat("SERVERMODE") == 1)
                rootUrl = mContext.getString(R.string.blobURL);

            String lowerCaseName = sop.name.toLowerCase();
            // name must be non-null and at least one character long, or substring throws. For
            // example, "DAILY CLEANING" becomes "Daily cleaning", because everything after the
            // first letter is lowercased.
            String capitalizedName = lowerCaseName.substring(0, 1).toUpperCase() + lowerCaseName.substring(1);

            holder.lblSopName.setText(capitalizedName);

            // The thumbnail is consulted only when imageLocation is non-null and non-empty. A
            // missing location always gives the placeholder, even if a thumbnail is set.
            if(sop.imageLocation != null) {
                if (!sop.imageLocation.equals("")) {
                    if(sop.thumbnail != null && !sop.thumbnail.equals("")) {
                        // Remote loads are resized to 527x300 and center-cropped, with
                        // empty_placeholder shown while loading.
                        Picasso.get()
                                .load(rootUrl + sop.thumbnail)
                                .placeholder(R.drawable.empty_placeholder)
                                .resize(527, 300)
                                .centerCrop()
                                .into(holder.imgSop);
                    }
                    else {
                        //Check if image exists
                        if (HelperMisc.IsImageExist(sop.imageLocation)) {
                            // IsImageExist receives the bare imageLocation, while this load
                            // prepends rootUrl.
                            Picasso.get()
                                    .load(rootUrl + sop.imageLocation)
                                    .placeholder(R.drawable.empty_placeholder)
                                    .resize(527, 300)
                                    .centerCrop()
                                    .into(holder.imgSop);
                        } else {
                            // The fallback is a bundled drawable, resized to the same 527x300 box
                            // but not cropped.
                            Picasso.get()
                                    .load(R.drawable.sop_empty_placeholder)
                                    .resize(527, 300)
                                    .into(holder.imgSop);
                        }
                    }
                } else {
                    Picasso.get()
                            .load(R.drawable.sop_empty_placeholder)
                            .resize(527, 300)
                            .into(holder.imgSop);
                }
            }
            else {
                Picasso.get()
                        .load(R.drawable.sop_empty_placeholder)
                        .resize(527, 300)
                        .into(holder.imgSop);
            }

                // The listener is attached last with the position as bound, so a click reports
                // that position until the row is bound again.
                holder.bind(sop, position, mListener);
        }

        // Return the size of your dataset (invoked by the layout manager)
        @Override
        public int getItemCount() {
            return mDataset.size();
        }

        /**
         * Returns the held list itself, so edits made through it are not reported to the
         * RecyclerView unless the caller notifies.
         */
        public List<JsonSopObject> getItems(){ return mDataset; }

        public void addItem(int position, JsonSopObject model) {
            mDataset.add(position, model);
            notifyItemInserted(position);
        }

        /**
         * position must be a valid index. The removal is reported so the row animates out.
         */
        public void removeItem(int position) {
            mDataset.remove(position);
            notifyItemRemoved(position);
        }

        /**
         * For example, [A,B,C] moving 2 to 0 gives [C,A,B], which matches notifyItemMoved(2, 0).
         */
        public void moveItem(int fromPosition, int toPosition) {
            final JsonSopObject model = mDataset.remove(fromPosition);
            mDataset.add(toPosition, model);
            notifyItemMoved(fromPosition, toPosition);
        }

        /**
         * For current [A,B] and target [B,C], removal drops A to leave [B], addition puts C at 1
         * to give [B,C], and no moves are needed. Removals must come first, because additions use
         * target indexes that only fit once unwanted items are gone.
         */
        public void animateTo(List<JsonSopObject> models) {
            applyAndAnimateRemovals(models);
            applyAndAnimateAdditions(models);
            applyAndAnimateMovedItems(models);
        }

        private void applyAndAnimateRemovals(List<JsonSopObject> newModels) {
            // The loop runs backwards so that each removal leaves the indexes of items not yet
            // checked unchanged. Membership uses the model's equals.
            for (int i = mDataset.size() - 1; i >= 0; i--) {
                final JsonSopObject model = mDataset.get(i);
                if (!newModels.contains(model)) {
                    removeItem(i);
                }
            }
        }

        private void applyAndAnimateAdditions(List<JsonSopObject> newModels) {
            // New models are inserted at their target index, in increasing order, so earlier
            // target items are already in place when each insert happens.
            for (int i = 0, count = newModels.size(); i < count; i++) {
                final JsonSopObject model = newModels.get(i);
                if (!mDataset.contains(model)) {
                    addItem(i, model);
                }
            }
        }

        private void applyAndAnimateMovedItems(List<JsonSopObject> newModels) {
            // Positions are walked from the end, and each model is moved into place when indexOf
            // finds it elsewhere. A model that is not found (-1) is left alone.
            for (int toPosition = newModels.size() - 1; toPosition >= 0; toPosition--) {
                final JsonSopObject model = newModels.get(toPosition);
                final int fromPosition = mDataset.indexOf(model);
                if (fromPosition >= 0 && fromPosition != toPosition) {
                    moveItem(fromPosition, toPosition);
                }
            }
        }
}
