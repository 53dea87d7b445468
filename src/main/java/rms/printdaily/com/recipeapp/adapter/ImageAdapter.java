/*
 * Shows local image files as a grid or list of thumbnails, given by file path, and passes taps to
 * a listener. Picasso loads each path into the row's ImageView. The caller's path list is edited
 * in place by addItem, removeItem and moveItem, each followed by its RecyclerView notification.
 * animateTo brings the list to a target by removing, adding, then moving entries, with paths
 * matched by String equality.
 */
package rms.printdaily.com.recipeapp.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.List;

import rms.printdaily.com.recipeapp.R;

public class ImageAdapter extends RecyclerView.Adapter<ImageAdapter.ViewHolder> {
    /**
     * Paths are treated as local file paths.
     */
    private List<String> mediaList;
    private Context mContext;
    private ImageAdapter.OnItemClickListener mListener;

    public class ViewHolder extends RecyclerView.ViewHolder {
        public final RelativeLayout container;
        public final ImageView imgThumbnail;
        public ViewHolder(View view) {
            super(view);
            container = view.findViewById(R.id.container);
            imgThumbnail = view.findViewById(R.id.image_thumbnail);
        }
        /**
         * Captures the path and position at bind time; a recycled holder's earlier listener is
         * replaced.
         */
        public void bind(final String item, final int position, final ImageAdapter.OnItemClickListener listener) {
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    listener.onItemClick(item, position);
                }
            });
        }
    }
    public interface OnItemClickListener {
        void onItemClick(String item, int position);
    }

    public ImageAdapter(List<String> imageList, Context context, OnItemClickListener listener) {
        this.mediaList = imageList;
        this.mContext = context;
        this.mListener = listener;
    }

    public ImageAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_view_image_gallery_item, parent, false);
        ImageAdapter.ViewHolder viewHolder = new ImageAdapter.ViewHolder(view);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        String item = mediaList.get(position);
        // resize sets a 300 by 300 target, which centerCrop needs, and the image is cropped to
        // fill it; Picasso cancels any earlier request still loading into the same recycled
        // ImageView.
        Picasso.get().load(new File(item)).centerCrop().resize(300, 300).into(holder.imgThumbnail);
        holder.bind(item, position, mListener);
    }

    @Override
    public int getItemCount() {
        return mediaList.size();
    }

    /**
     * Returns the live path list.
     */
    public List<String> getItems() {
        return mediaList;
    }

    public void addItem(int position, String item) {
        mediaList.add(position, item);
        notifyItemInserted(position);
    }

    public void removeItem(int position) {
        mediaList.remove(position);
        notifyItemRemoved(position);
    }

    /**
     * e.g. ["a","b","c"] moving 0 to 2 gives ["b","c","a"], matching notifyItemMoved.
     */
    public void moveItem(int fromPosition, int toPosition) {
        final String item = mediaList.remove(fromPosition);
        mediaList.add(toPosition, item);
        notifyItemMoved(fromPosition, toPosition);
    }

    /**
     * Example: shown ["x","y"], target ["y","z","x"]. Removals keep both; additions insert "z" at
     * 1, giving ["x","z","y"]; moves put "x" from 0 to 2, giving ["z","y","x"], then "y" from 1 to
     * 0, giving ["y","z","x"].
     */
    public void animateTo(List<String> mModels) {
        applyAndAnimateRemovals(mModels);
        applyAndAnimateAdditions(mModels);
        applyAndAnimateMovedItems(mModels);
    }

    /**
     * Backwards, so each removal leaves the unvisited indices unchanged.
     */
    private void applyAndAnimateRemovals(List<String> mNewModels) {
        for (int i = mediaList.size() - 1; i >= 0; i--) {
            final String model = mediaList.get(i);
            if (!mNewModels.contains(model)) {
                removeItem(i);
            }
        }
    }

    /**
     * A path not yet present is inserted at its index in the target list.
     */
    private void applyAndAnimateAdditions(List<String> mNewModels) {
        for (int i = 0, count = mNewModels.size(); i < count; i++) {
            final String model = mNewModels.get(i);
            if (!mediaList.contains(model)) {
                addItem(i, model);
            }
        }
    }

    /**
     * indexOf finds the first equal path, so a duplicated path is matched to its first occurrence.
     */
    private void applyAndAnimateMovedItems(List<String> mNewModels) {
        for (int toPosition = mNewModels.size() - 1; toPosition >= 0; toPosition--) {
            final String model = mNewModels.get(toPosition);
            final int fromPosition = mediaList.indexOf(model);
            if (fromPosition >= 0 && fromPosition != toPosition) {
                moveItem(fromPosition, toPosition);
            }
        }
    }

}
