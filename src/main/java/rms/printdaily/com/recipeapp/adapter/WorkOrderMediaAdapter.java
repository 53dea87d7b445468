/*
 * Shows the media attached to a work order as thumbnails in a RecyclerView, with type, remarks,
 * author and date, and filters them by remarks. The constructor reads a saved server-mode setting
 * to choose the base URL that image file names are appended to. Binding picks the thumbnail source
 * by media type and, for videos, by upload state, and loads it with Picasso. As in the other list
 * adapters, the full list and the shown list start as one object, the filter searches the full
 * list, and publishResults replaces the shown list and redraws.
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
import rms.printdaily.com.recipeapp.helper.HelperImage;
import rms.printdaily.com.recipeapp.helper.HelperPrefs;
import rms.printdaily.com.recipeapp.object.JsonWorkOrderMedia;

public class WorkOrderMediaAdapter extends RecyclerView.Adapter<WorkOrderMediaAdapter.ViewHolder> implements Filterable {
    /**
     * Full list. Only performFiltering reads it, so each query searches all media.
     */
    private List<JsonWorkOrderMedia> mDataset;
    /**
     * Displayed list, reassigned by publishResults; bound positions index into it.
     */
    private List<JsonWorkOrderMedia> mDatasetFiltered;
    private Context mContext;
    private OnItemClickListener mListener;
    /**
     * Base URL put in front of each image's mediaFile when loading its thumbnail.
     */
    private String rootUrl;

    public WorkOrderMediaAdapter(List<JsonWorkOrderMedia> dataSet, Context context, OnItemClickListener listener) {
        mContext = context;
        mListener = listener;
        mDataset = dataSet;
        mDatasetFiltered = dataSet;
        // A HelperPrefs is constructed with the context before the static GetPrefFloat calls
        // below, and the instance itself is not kept.
        new HelperPrefs(context);
        // Choose the media base URL from the configured server mode
        if(HelperPrefs.GetPrefFloat("SERVERMODE") == 0){
            rootUrl = mContext.getString(R.string.localURL);
        }else if(HelperPrefs.GetPrefFloat("SERVERMODE") == 1){
            rootUrl = mContext.getString(R.string.blobURL);
        }

    }

    // Provide a reference to the views for each data item
    // Complex data items may need more than one view per item, and
    // you provide access to all the views for a data item in a view holder
    public class ViewHolder extends RecyclerView.ViewHolder {
        public final RelativeLayout container;
        public final ImageView imgThumbnail;
        public final TextView lblRemarks;
        public final TextView lblMediaType;
        public final TextView lblCreatedBy;
        public final TextView lblCreatedDate;

        public ViewHolder(View v) {
            super(v);

            container = v.findViewById(R.id.container);
            imgThumbnail = v.findViewById(R.id.image_thumbnail);
            lblRemarks = v.findViewById(R.id.lbl_remarks);
            lblMediaType = v.findViewById(R.id.lbl_media_type);
            lblCreatedBy = v.findViewById(R.id.lbl_createdby);
            lblCreatedDate = v.findViewById(R.id.lbl_createddate);
        }

        public void bind(final JsonWorkOrderMedia item, final int position, final OnItemClickListener listener) {
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onItemClick(item, position);
                }
            });
        }
    }


    public interface OnItemClickListener {
        void onItemClick(JsonWorkOrderMedia item, int position);
    }


    // Create new views (invoked by the layout manager)
    @Override
    public WorkOrderMediaAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View myView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.recycler_view_workorder_media, parent, false);
        WorkOrderMediaAdapter.ViewHolder eachRow = new WorkOrderMediaAdapter.ViewHolder(myView);

        return eachRow;

    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(WorkOrderMediaAdapter.ViewHolder holder, int position) {
        // - get element from your dataset at this position
        // - replace the contents of the view with that element
        final JsonWorkOrderMedia item = mDatasetFiltered.get(position);
        holder.lblMediaType.setText(item.mediaType);
        holder.lblRemarks.setText(item.remarks);
        // The creator's name is shown upper-cased; type, remarks and date text are shown as
        // stored.
        holder.lblCreatedBy.setText(item.createdBy.toUpperCase());
        holder.lblCreatedDate.setText(item.createdDateText);

        // Only the types "video" and "image" load a thumbnail, and both are resized to 250 by 250
        // and centre-cropped.
        if (item.mediaType.equals("video")) {
            // Show a pending image while the video is still uploading, otherwise its Vimeo thumbnail
            switch (HelperImage.CheckConditionVideo(mContext, item)){
                case "UPLOADING":
                    // Picasso shows the placeholder until the load completes. Video rows use
                    // sop_empty_placeholder, while image rows use empty_placeholder.
                    Picasso.get().load(R.drawable.video_pending)
                            .placeholder(R.drawable.sop_empty_placeholder)
                            .resize(250, 250)
                            .centerCrop().into(holder.imgThumbnail);
                    break;
                // Any result from CheckConditionVideo other than "UPLOADING" falls here and loads
                // item.vimeoPictureUrl.
                default:
                    Picasso.get().load(item.vimeoPictureUrl)
                            .placeholder(R.drawable.sop_empty_placeholder)
                            .resize(250, 250)
                            .centerCrop().into(holder.imgThumbnail);
            }

        } else if (item.mediaType.equals("image")) {
            // The URL is rootUrl with mediaFile appended directly, with no separator added. A base
            // ending in a slash plus "a.jpg" gives that base followed by a.jpg.
            Picasso.get().load(rootUrl + item.mediaFile)
                    .centerCrop()
                    .resize(250, 250)
                    .placeholder(R.drawable.empty_placeholder)
                    .into(holder.imgThumbnail);
        }

        holder.bind(item, position, mListener);

    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        // Counts the displayed list, so only matches are seen after filtering.
        return mDatasetFiltered.size();
    }

    @Override
    public Filter getFilter() {
        // A new Filter per call. Matching runs off the UI thread, and publishResults, on the UI
        // thread, is the only step that changes the shown list.
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {
                String charString = charSequence.toString();
                List<JsonWorkOrderMedia> result;
                // An empty query returns the full list object and shows every item again.
                if (charString.isEmpty()) {
                    result = mDataset;
                } else {

                    List<JsonWorkOrderMedia> filteredList = new ArrayList<>();
                    for (JsonWorkOrderMedia obj : mDataset) {
                        // Only remarks are searched, case-insensitively. The query "rust" matches
                        // remarks "Rusted hinge" but not a media item whose type or author
                        // contains that text.
                        if (obj.remarks.toLowerCase().contains(charString.toLowerCase())) {
                            filteredList.add(obj);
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

                // A null result leaves an empty list rather than the previous items; either branch
                // redraws everything.
                if (filterResults != null && filterResults.values != null) {
                    mDatasetFiltered = (List<JsonWorkOrderMedia>) filterResults.values;
                    notifyDataSetChanged();
                } else {
                    mDatasetFiltered = new ArrayList<>();
                    notifyDataSetChanged();
                }

            }
        };
    }

    /**
     * Returns the displayed list, which click positions index into.
     */
    public List<JsonWorkOrderMedia> getItems() {
        return mDatasetFiltered;
    }


}
