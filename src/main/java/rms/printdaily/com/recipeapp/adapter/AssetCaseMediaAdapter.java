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

/**
 * Shows an asset case's media as thumbnails: video frames or images, with type and remarks.
 */
public class AssetCaseMediaAdapter extends RecyclerView.Adapter<AssetCaseMediaAdapter.ViewHolder> {
    private List<JsonAssetCaseMedia> mDataset;
    private OnItemClickListener mListener;
    private String rootUrl;
    private Context mContext;

    public interface OnItemClickListener {
        void onItemClick(JsonAssetCaseMedia item, int position);
    }
    // Provide a suitable constructor (depends on the kind of dataset)
    public AssetCaseMediaAdapter(List<JsonAssetCaseMedia> myDataset, Context context, OnItemClickListener listener) {

        mDataset = myDataset;
        mListener = listener;

        mContext = context;

        new HelperPrefs(context);
        // SERVERMODE 0 picks localURL and 1 picks blobURL. Any other value leaves rootUrl null.
        if (HelperPrefs.GetPrefFloat("SERVERMODE") == 0.0f) {
            rootUrl = mContext.getString(R.string.localURL);
        } else if (HelperPrefs.GetPrefFloat("SERVERMODE") == 1.0f) {
            rootUrl = mContext.getString(R.string.blobURL);
        }
    }

    // Create new views (invoked by the layout manager)
    @Override
    public AssetCaseMediaAdapter.ViewHolder onCreateViewHolder(ViewGroup parent,
            int viewType) {
        // create a new view
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.recycler_view_asset_case_item, parent, false);

        ViewHolder vh = new ViewHolder(v);
        return vh;
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        // - get element from your dataset at this position
        // - replace the contents of the view with that element
        final JsonAssetCaseMedia e = mDataset.get(position);

        holder.lblMediaType.setText(e.mediaType);
        holder.lblRemarks.setText(e.remarks);

        // Type matching is case-sensitive. Types other than "video" and "image" set no thumbnail,
        // so a recycled view keeps its previous image.
        if (e.mediaType.equals("video")) {
            String videoStatus = HelperImage.CheckConditionVideo(mContext, e);
            // Only "UPLOADING" shows the pending drawable. Every other status loads the vimeo
            // picture URL.
            switch (videoStatus) {
                case "UPLOADING":
                    Picasso.get().load(R.drawable.video_pending).placeholder(R.drawable.sop_empty_placeholder).resize(250,250).centerCrop().into(holder.imgThumbnail);
                    break;
                default:
                    Picasso.get().load(e.vimeoPictureUrl).placeholder(R.drawable.sop_empty_placeholder).resize(250,250).centerCrop().into(holder.imgThumbnail);
                    break;
            }
        }
        else if (e.mediaType.equals("image")) {
            // A copy on the device is used first. Otherwise mediaFile is appended to rootUrl with
            // no separator added, so rootUrl must end where the path begins.
            File fl = new File(e.mediaFile);
            if (fl.exists())
                Picasso.get().load(fl).centerCrop().resize(300,300).into(holder.imgThumbnail);
            else
                Picasso.get().load(rootUrl + e.mediaFile).centerCrop().resize(300,300).into(holder.imgThumbnail);
        }

        holder.bind(e, position, mListener);
    }

    // Return the size of your dataset (invoked by the layout manager)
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
        public final TextView lblRemarks, lblMediaType;

        public ViewHolder( View v) {
            super(v);

            container = (RelativeLayout)v.findViewById(R.id.container);
            imgThumbnail = (ImageView)v.findViewById(R.id.image_thumbnail);
            lblRemarks = (TextView)v.findViewById(R.id.lbl_remarks);
            lblMediaType = (TextView)v.findViewById(R.id.lbl_media_type);

        }

        public void bind(final JsonAssetCaseMedia item, final int position, final OnItemClickListener listener) {
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    listener.onItemClick(item, position);
                }
            });
        }
    }

    /**
     * Returns the backing list itself, not a copy.
     */
    public List<JsonAssetCaseMedia> getItems() {
        return mDataset;
    }
}
