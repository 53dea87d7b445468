/*
 * Shows the media attached to a problem report as a list of thumbnails with their type and
 * remarks, and reports row taps and delete-button taps to two callbacks the caller supplies. The
 * constructor picks a server root URL once from the SERVERMODE preference. onBindViewHolder then
 * chooses a thumbnail source for each item and ends by calling the holder's bind, which attaches
 * both callbacks for that item and position. The list passed in is held, not copied, and getItems
 * hands that same list back.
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

public class AssetReportProblemMediaAdapter extends RecyclerView.Adapter<AssetReportProblemMediaAdapter.ViewHolder> {

    private List<JsonAssetCaseMedia> mDataset;
    private AssetReportProblemMediaAdapter.OnItemClickListener mClickListener;
    private AssetReportProblemMediaAdapter.OnDeleteButtonClickListener mDeleteListener;
    private Context mContext;
    /**
     * Prefix for image paths that do not exist as files on the device; it is set only for
     * SERVERMODE 0 or 1 and stays null for any other value.
     */
    private String rootUrl;

    // Provide a suitable constructor (depends on the kind of dataset)
    public AssetReportProblemMediaAdapter(List<JsonAssetCaseMedia> myDataset, Context context, OnItemClickListener listener, OnDeleteButtonClickListener deleteListener) {
        mDataset = myDataset;
        mContext = context;
        mClickListener = listener;
        mDeleteListener = deleteListener;

        HelperPrefs helperPrefs = new HelperPrefs(context);

        // The preference is read as a float and compared exactly, so 0 selects the local URL and 1
        // selects the blob URL.
        if(helperPrefs.GetPrefFloat("SERVERMODE") == 0)
            rootUrl = mContext.getString(R.string.localURL);
        else if(helperPrefs.GetPrefFloat("SERVERMODE") == 1)
            rootUrl = mContext.getString(R.string.blobURL);

    }

    // Provide a reference to the views for each data item
    // Complex data items may need more than one view per item, and
    // you provide access to all the views for a data item in a view holder
    public class ViewHolder extends RecyclerView.ViewHolder {
        public final RelativeLayout container;
        public final ImageView imgDelete;
        public final ImageView imgThumbnail;
        public final TextView lblRemarks;
        public final TextView lblMediaType;

        public ViewHolder(View view) {
            super(view);
            container = (RelativeLayout) view.findViewById(R.id.container);
            imgThumbnail = (ImageView) view.findViewById(R.id.image_thumbnail);
            imgDelete = (ImageView) view.findViewById(R.id.btn_delete);
            lblRemarks = (TextView) view.findViewById(R.id.lbl_remarks);
            lblMediaType = (TextView) view.findViewById(R.id.lbl_media_type);
        }

        /**
         * Listeners are set again on every bind because holders are recycled. The position given
         * to the callbacks is the one captured at bind time, not one read at click time.
         */
        public void bind(final JsonAssetCaseMedia item, final int position, final OnItemClickListener clickListener, final OnDeleteButtonClickListener deleteListener) {

            // Listen for when the element has been touched
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    clickListener.onItemClick(item, position);
                }
            });

            imgDelete.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View view) {
                    deleteListener.onDeleteButtonClick(item, position);
                }
            });
        }
    }

    public interface OnItemClickListener {
        void onItemClick(JsonAssetCaseMedia item, int position);
    }

    public interface OnDeleteButtonClickListener {
        void onDeleteButtonClick(JsonAssetCaseMedia item, int position);
    }

    // Create new views (invoked by the layout manager)
    @Override
    public AssetReportProblemMediaAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.recycler_view_asset_problem_item, parent, false);

        AssetReportProblemMediaAdapter.ViewHolder vh = new ViewHolder(view);
        return vh;
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(AssetReportProblemMediaAdapter.ViewHolder holder, int position) {
        // get element from your dataset at this position
        // replace the contents of the view with that element
        final JsonAssetCaseMedia media = mDataset.get(position);

        holder.lblMediaType.setText(media.mediaType);
        holder.lblRemarks.setText(media.remarks);

        // mediaType must be non-null because equals is called on it. Types other than "video" and
        // "image" load no thumbnail here.
        if(media.mediaType.equals("video")) {

            // Only the "UPLOADING" result gets the pending icon; any other result from
            // CheckConditionVideo falls to the generic video placeholder. Video thumbnails are
            // 250x250, while images below use 300x300.
            switch (HelperImage.CheckConditionVideo(mContext, media)) {
                case "UPLOADING":
                    Picasso.get()
                            .load(R.drawable.video_pending)
                            .placeholder(R.drawable.sop_empty_placeholder)
                            .resize(250, 250)
                            .centerCrop()
                            .into(holder.imgThumbnail);
                    break;

                default:
                    Picasso.get()
                            .load(R.drawable.video_placeholder)
                            .placeholder(R.drawable.sop_empty_placeholder)
                            .resize(250, 250)
                            .centerCrop()
                            .into(holder.imgThumbnail);
                    break;
            }

        }
        else if(media.mediaType.equals("image")) {

            File isImageExist = new File(media.mediaFile);
            
            // If mediaFile names an existing file on the device, it is loaded directly from disk.
            // Otherwise mediaFile is treated as a server path and appended to rootUrl, so a path
            // such as "case/12.jpg" loads from rootUrl + "case/12.jpg".
            if(isImageExist.exists()) {
                Picasso.get()
                        .load(new File(media.mediaFile))
                        .centerCrop()
                        .resize(300,300)
                        .into(holder.imgThumbnail);
            }
            else {
                Picasso.get()
                        .load(rootUrl + media.mediaFile)
                        .centerCrop()
                        .resize(300, 300)
                        .into(holder.imgThumbnail);
            }
        }

        // Listener wiring comes last, so the callbacks receive the same item that was just drawn
        // into this holder.
        holder.bind(media, position, mClickListener, mDeleteListener);
    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        return mDataset.size();
    }

    /**
     * Returns the held list itself, so changes made through it reach the RecyclerView only if the
     * caller also calls a notify method.
     */
    public List<JsonAssetCaseMedia> getItems(){ return mDataset; }

}
