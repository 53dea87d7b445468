/*
 * Shows a list of image URLs as square thumbnails and can bring the shown list into line with a
 * new list through animated removals, insertions and moves. The adapter keeps the caller's list
 * object itself, so addItem, removeItem, moveItem and animateTo change that list in place. Each
 * change is followed by the matching notify call, which drives RecyclerView's item animation. Row
 * clicks pass through the ViewHolder to the OnItemClickListener with the URL and the row's current
 * adapter position.
 */
package rms.printdaily.com.recipeapp.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import java.util.List;

import rms.printdaily.com.recipeapp.R;

public class JobImageAdapter extends RecyclerView.Adapter<JobImageAdapter.ViewHolder>{
    private List<String> mediaList;
    private OnItemClickListener mListener;
    private Context mContext;

    /**
     * Holds the row's views, looked up once per inflated row so that binding never searches the
     * view tree again.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public final RelativeLayout container;
        public final ImageView imgThumbnail;

        public ViewHolder(View v) {
            super(v);
            container = v.findViewById(R.id.container);
            imgThumbnail = v.findViewById(R.id.image_thumbnail);
        }

        /**
         * The click reports the URL and the position this holder has in the adapter at click time.
         */
        public void bind(final String media, final int position, final OnItemClickListener listener) {
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final int current = getAdapterPosition();
                    // NO_POSITION comes back when the row has been removed or the data changed and
                    // layout has not yet run; the click is dropped so the listener never gets -1.
                    if (current == RecyclerView.NO_POSITION) {
                        return;
                    }
                    listener.onItemClick(media, current);
                }
            });
        }
    }

    public JobImageAdapter(List<String> myDataset, Context context, OnItemClickListener listener) {
        mediaList = myDataset;
        mContext = context;
        mListener = listener;
    }

    @NonNull
    @Override
    public JobImageAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.recycler_view_completed_job_image_gallery_item, parent, false);
        ViewHolder vh = new ViewHolder(v);
        return vh;
    }

    @Override
    public void onBindViewHolder(@NonNull JobImageAdapter.ViewHolder holder, int position) {
        //加载网络图片
        String photo = mediaList.get(position);
        // Each thumbnail is scaled and center-cropped to 300 by 300 pixels, so every cell has the
        // same size whatever the shape of the source image.
        Picasso.get().load(photo).centerCrop().resize(300, 300).into(holder.imgThumbnail);
        // A new click listener is set on every bind, so a recycled holder never reports the URL of
        // the row it showed before.
        holder.bind(photo, position, mListener);
    }

    @Override
    public int getItemCount() {
        return mediaList.size();
    }

    public List<String> getItems() {
        return mediaList;
    }

    public void addItem(int position, String model){
        mediaList.add(position, model);
        notifyItemInserted(position);
    }

    public void removeItem(int position){
        mediaList.remove(position);
        notifyItemRemoved(position);
    }

    /**
     * Removing and then re-inserting leaves the item at toPosition and shifts the items in between
     * by one place, which is the change notifyItemMoved describes.
     */
    public void moveItem(int fromPosition, int toPosition){
        final String model = mediaList.remove(fromPosition);
        mediaList.add(toPosition, model);
        notifyItemMoved(fromPosition, toPosition);
    }

    /**
     * The passes must run in this order: after removals every remaining URL is in models, after
     * additions every URL of models is present, and the last pass only reorders. Example: current
     * [a,b,c] and models [c,a,d]; removals give [a,c], additions insert d at 2 giving [a,c,d], and
     * moves shift a from 0 to 1 giving [c,a,d].
     */
    public void animateTo(List<String> models) {
        applyAndAnimateRemovals(models);
        applyAndAnimateAdditions(models);
        applyAndAnimateMovedItems(models);
    }

    private void applyAndAnimateRemovals(List<String> newModels) {
        // Walking from the end keeps the indexes of the items not yet visited valid after each
        // removeItem.
        for (int i = mediaList.size() - 1; i >= 0; i--) {
            final String model = mediaList.get(i);
            if (!newModels.contains(model)){
                removeItem(i);
            }
        }
    }

    private void applyAndAnimateAdditions(List<String> newModels){
        for (int i = 0, count = newModels.size(); i < count; i++) {
            final String model = newModels.get(i);
            if (!mediaList.contains(model)) {
                addItem(i, model);
            }
        }
    }

    /**
     * Working back from the last target position, indexOf finds the first copy of each URL, so a
     * URL listed twice always resolves to its first occurrence.
     */
    private void applyAndAnimateMovedItems(List<String> newModels){
        for (int toPosition = newModels.size()-1; toPosition >= 0; toPosition--) {
            final String model = newModels.get(toPosition);
            final int fromPosition = mediaList.indexOf(model);
            if (fromPosition >= 0 && fromPosition != toPosition) {
                moveItem(fromPosition, toPosition);
            }

        }
    }

    public interface OnItemClickListener {
        void onItemClick(String item, int position);
    }

}
