/*
 * Shows media attached to an asset case as thumbnails, along with their type and remarks. The
 * constructor reads the SERVERMODE preference to pick a base URL, and onBindViewHolder uses that
 * URL for images not found on the device. Video thumbnails are chosen from the result of
 * HelperImage.CheckConditionVideo. Images load from a local file when it exists and otherwise from
 * the base URL. Row taps go to the listener with the item and its bind-time position.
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

import java.io.File;
import java.util.List;

import rms.printdaily.com.recipeapp.R;
import rms.printdaily.com.recipeapp.helper.HelperImage;
import rms.printdaily.com.recipeapp.helper.HelperPrefs;
import rms.printdaily.com.recipeapp.object.JsonAssetCaseMedia;

public class AssetIssueMediaAdapter extends RecyclerView.Adapter<AssetIssueMediaAdapter.ViewHolder> {

    private List<JsonAssetCaseMedia> mDataset;
    private Context mContext;
    private OnItemClickListener mClickListener;
    /**
     * Base URL prefixed to mediaFile for remote images; set once in the constructor.
     */
    private String rootUrl;

    public interface OnItemClickListener {
        void onItemClick(JsonAssetCaseMedia item, int position);
    }

    // Provide a suitable constructor (depends on the kind of dataset)
    public AssetIssueMediaAdapter(List<JsonAssetCaseMedia> myDataset, Context context, OnItemClickListener clickListener) {
        mDataset = myDataset;
        mContext = context;
        mClickListener = clickListener;

        HelperPrefs prefs = new HelperPrefs(context);

        // Mode 0 selects the localURL string resource and mode 1 the blobURL one; no other value
        // assigns rootUrl.
        if (prefs.GetPrefFloat("SERVERMODE") == 0)
            rootUrl = mContext.getString(R.string.localURL);
        else if (prefs.GetPrefFloat("SERVERMODE") == 1)
            rootUrl = mContext.getString(R.string.blobURL);

    }

    // Create new views (invoked by the layout manager)
    @Override
    public AssetIssueMediaAdapter.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                                int viewType) {
        // create a new view
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.recycler_view_asset_issue_item, parent, false);

        return new AssetIssueMediaAdapter.ViewHolder(v);
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(AssetIssueMediaAdapter.ViewHolder holder, int position) {
        // - get element from your dataset at this position
        // - replace the contents of the view with that element

        JsonAssetCaseMedia media = mDataset.get(position);
        holder.lblMediaType.setText(media.mediaType);
        holder.lblRemarks.setText(media.remarks);

        // mediaType is compared case-sensitively to "video" and "image"; any other type skips the
        // thumbnail load.
        if (media.mediaType.equals("video")) {
            String checklistPath = HelperImage.CheckConditionVideo(mContext, media);
            // "UPLOADING" shows a fixed pending drawable cropped to 250x250; any other result
            // loads the vimeoPictureUrl preview from the network.
            switch (checklistPath) {
                case "UPLOADING":
                    Picasso.get().load(R.drawable.video_pending)
                            .placeholder(R.drawable.sop_empty_placeholder).resize(250, 250).centerCrop().into(holder.imgThumbnail);
                    break;
                default:
                    Picasso.get().load(media.vimeoPictureUrl).into(holder.imgThumbnail);
                    break;

            }
        } else if (media.mediaType.equals("image")) {
            // mediaFile is tried first as a path on the device. If no file exists there, the same
            // string is appended to rootUrl and loaded remotely.
            File file = new File(media.mediaFile);
            if (file.exists()) {
                // Both image branches center-crop to 300x300, so local and remote thumbnails come
                // out the same size.
                Picasso.get()
                        .load(file).centerCrop().resize(300, 300)
                        .into(holder.imgThumbnail);
            }
            else {
                Picasso.get().load(rootUrl + media.mediaFile).centerCrop().resize(300,300).into(holder.imgThumbnail);
            }
        }

        holder.bind(media, position, mClickListener);
    }

    @Override
    public int getItemCount() {
        return mDataset.size();
    }

    // Provide a reference to the views for each data item
    // Complex data items may need more than one view per item, and
    // you provide access to all the views for a data item in a view holder
    public class ViewHolder extends RecyclerView.ViewHolder {
        public final RelativeLayout container;
        public final ImageView imgThumbnail;
        public final TextView lblRemarks;
        public final TextView lblMediaType;

        public ViewHolder(View v) {
            super(v);
            container = v.findViewById(R.id.container);
            imgThumbnail = v.findViewById(R.id.image_thumbnail);
            lblRemarks = v.findViewById(R.id.lbl_remarks);
            lblMediaType = v.findViewById(R.id.lbl_media_type);
        }

        /**
         * A new listener is set on each bind, so a recycled row reports the item currently bound
         * to it.
         */
        public void bind(final JsonAssetCaseMedia item, final int position, final OnItemClickListener clickListener) {
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    clickListener.onItemClick(item, position);
                }
            });
        }
    }


    /**
     * Returns the list passed to the constructor, not a copy.
     */
    public List<JsonAssetCaseMedia> getItems() {
        return mDataset;
    }

}
