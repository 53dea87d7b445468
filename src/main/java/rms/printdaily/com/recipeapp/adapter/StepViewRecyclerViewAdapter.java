/*
 * Binds a read-only list of recipe steps to rows. Each row shows a "Step #" label counted from 1,
 * the description, optional extra text and a 527x300 center-cropped thumbnail. For image
 * attachments, the result of HelperImage.CheckConditionImage is joined to a base URL picked by the
 * SERVERMODE preference, while video results are loaded as they are. Taps go to the
 * OnItemClickListener with the item and its bind-time position. animateTo reconciles the backing
 * list with a new one through remove, add and move passes, and each pass notifies the
 * RecyclerView.
 */
package rms.printdaily.com.recipeapp.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import java.util.List;

import rms.printdaily.com.recipeapp.R;
import rms.printdaily.com.recipeapp.helper.HelperImage;
import rms.printdaily.com.recipeapp.helper.HelperPrefs;
import rms.printdaily.com.recipeapp.object.JsonStepObject;

public class StepViewRecyclerViewAdapter extends RecyclerView.Adapter<StepViewRecyclerViewAdapter.ViewHolder> {
  /**
   * The caller's list, not a copy; getItems hands out this same reference, and edits through it
   * skip the notify calls.
   */
  private List<JsonStepObject> mDataset;
  private OnItemClickListener mListener;
  private Context mContext;

  // Provide a suitable constructor (depends on the kind of dataset)
  public StepViewRecyclerViewAdapter(List<JsonStepObject> myDataset, Context context, OnItemClickListener listener) {
    mDataset = myDataset;
    mContext = context;
    mListener = listener;
  }

  // Create new views (invoked by the layout manager)
  @Override
  public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    View view = LayoutInflater.from(parent.getContext())
            .inflate(R.layout.recycler_view_item_step_item_view, parent, false);
    ViewHolder vh = new ViewHolder(view);
    return vh;
  }

  // Replace the contents of a view (invoked by the layout manager)
  @Override
  public void onBindViewHolder(final ViewHolder holder, int position) {
    final JsonStepObject item = mDataset.get(position);

    // The instance is thrown away at once, so it is built only for whatever its constructor does
    // before the static GetPrefFloat read.
    new HelperPrefs(mContext);

    //Load Image
    String url = "";

    // 0 picks the local base URL and 1 the blob base URL; any other value leaves url empty, so an
    // image path is loaded without a prefix.
    float serverMode = HelperPrefs.GetPrefFloat("SERVERMODE");
    if (serverMode == 0.0F) {
      //Use Local URL
      url = mContext.getString(R.string.localURL);
    } else if (serverMode == 1.0F) {
      //Use Blob URL
      url = mContext.getString(R.string.blobURL);
    }

    // step is a 0-based index stored as text, so "2" displays "Step #3"; a null or non-numeric
    // value makes parseInt throw.
    holder.lblStepNo.setText("Step #" + String.valueOf(Integer.parseInt(item.step) + 1));
    holder.lblDescription.setText(item.description);
    holder.lblExtraDescription.setText(item.extraDescription);
    // Both states are set explicitly because a recycled holder may still carry the visibility from
    // a previous step.
    if(item.extraDescription == null) {
      holder.lblExtraDescription.setVisibility(View.GONE);
    } else if(item.extraDescription.equals("")) {
      holder.lblExtraDescription.setVisibility(View.GONE);
    } else {
      holder.lblExtraDescription.setVisibility(View.VISIBLE);
    }

    //Load Thumbnail of Media if Available
    Picasso.get()
            .load(R.drawable.empty_placeholder)
            .resize(527, 300)
            .centerCrop()
            .into(holder.imgStep);

    // The placeholder loaded just above stays for a null attachment type or one starting with
    // neither "image" nor "video".
    if(item.attachmentType != null){
      if(item.attachmentType.startsWith("image")) {
        // "UPLOADING" shows the pending image and an empty result the placeholder; any other value
        // is treated as a path under the base URL.
        String attachment = HelperImage.CheckConditionImage(mContext, item);
        switch (attachment) {
          case "UPLOADING":
            Picasso.get()
                    .load(R.drawable.image_pending)
                    .placeholder(R.drawable.empty_placeholder)
                    .resize(527, 300)
                    .centerCrop()
                    .into(holder.imgStep);
            break;
          case "":
            Picasso.get()
                    .load(R.drawable.empty_placeholder)
                    .resize(527, 300)
                    .centerCrop()
                    .into(holder.imgStep);
            break;
          default:
            Picasso.get()
                    .load(url + attachment)
                    .placeholder(R.drawable.empty_placeholder)
                    .resize(527, 300)
                    .centerCrop()
                    .into(holder.imgStep);
            break;
        }
      } else if(item.attachmentType.startsWith("video")) {
        // Video results are passed to Picasso without the base URL, and only "UPLOADING" is
        // special-cased.
        String videoURL = HelperImage.CheckConditionVideo(mContext, item);
        switch (videoURL) {
          case "UPLOADING":
            Picasso.get()
                    .load(R.drawable.video_pending)
                    .placeholder(R.drawable.empty_placeholder)
                    .resize(527, 300)
                    .centerCrop()
                    .into(holder.imgStep);
            break;
          default:
            Picasso.get()
                    .load(videoURL)
                    .placeholder(R.drawable.empty_placeholder)
                    .resize(527, 300)
                    .centerCrop()
                    .into(holder.imgStep);
            break;
        }
      }
    }

    // The click listener is replaced on each bind so that it carries this bind's item and
    // position.
    holder.bind(item, position, mListener);
  }

  // Return the size of your dataset (invoked by the layout manager)
  @Override
  public int getItemCount() {
    return mDataset.size();
  }

  public List<JsonStepObject> getItems() {
    return mDataset;
  }

  public void addItem(int position, JsonStepObject item) {
    mDataset.add(position, item);
    notifyItemInserted(position);
  }

  public void removeItem(int position) {
    mDataset.remove(position);
    notifyItemRemoved(position);
  }

  /**
   * Removes and then reinserts the item, so the rows between the two positions shift by one; step
   * fields are not renumbered.
   */
  public void moveItem(int fromPosition, int toPosition) {
    final JsonStepObject item = mDataset.remove(fromPosition);
    mDataset.add(toPosition, item);
    notifyItemMoved(fromPosition, toPosition);
  }

  /**
   * Removals go first so the add pass inserts at valid indices, and moves go last once both lists
   * hold the same items. Example: current [A,B] with models [B,C] removes A to give [B], then adds
   * C at 1 to give [B,C], and no move is needed.
   */
  public void animateTo(List<JsonStepObject> models) {
    applyAndAnimateRemovals(models);
    applyAndAnimateAdditions(models);
    applyAndAnimateMovedItems(models);
  }

  private void applyAndAnimateRemovals(List<JsonStepObject> newModels) {
    // Iterates from the end so each removal leaves the indices still to be checked unchanged.
    for (int i = mDataset.size() - 1; i >= 0; i--) {
      final JsonStepObject model = mDataset.get(i);
      if (!newModels.contains(model)) {
        removeItem(i);
      }
    }
  }

  private void applyAndAnimateAdditions(List<JsonStepObject> newModels) {
    // contains uses equals, so an item already shown is not inserted twice; inserting at i keeps
    // the new items in the order of models.
    for (int i = 0, count = newModels.size(); i < count; i++) {
      final JsonStepObject model = newModels.get(i);
      if (!mDataset.contains(model)) {
        addItem(i, model);
      }
    }
  }

  private void applyAndAnimateMovedItems(List<JsonStepObject> newModels) {
    // Walking the target positions from the end moves each item to its final index; items already
    // in place are left alone.
    for (int toPosition = newModels.size() - 1; toPosition >= 0; toPosition--) {
      final JsonStepObject model = newModels.get(toPosition);
      final int fromPosition = mDataset.indexOf(model);
      if (fromPosition >= 0 && fromPosition != toPosition) {
        moveItem(fromPosition, toPosition);
      }
    }
  }

  public interface OnItemClickListener {
    void onItemClick(JsonStepObject item, int position);
  }

  // Provide a reference to the views for each data item
  // Complex data items may need more than one view per item, and
  // you provide access to all the views for a data item in a view holder
  public class ViewHolder extends RecyclerView.ViewHolder {
    public final LinearLayout container;
    public final ImageView imgStep;
    public final TextView lblStepNo;
    public final TextView lblDescription;
    public final TextView lblExtraDescription;

    public ViewHolder(View v) {
      super(v);
      container = (LinearLayout) v.findViewById(R.id.container);
      imgStep = (ImageView) v.findViewById(R.id.image_step);
      lblStepNo = (TextView) v.findViewById(R.id.label_step_no);
      lblDescription = (TextView) v.findViewById(R.id.label_description);
      lblExtraDescription = (TextView) v.findViewById(R.id.label_extra_description);
    }

    /**
     * The position is fixed at bind time, so later inserts or moves without a rebind make the
     * reported index differ from the row's current one.
     */
    public void bind(final JsonStepObject item, final int position, final OnItemClickListener listener) {
      itemView.setOnClickListener(new View.OnClickListener() {
        @Override public void onClick(View v) {
          listener.onItemClick(item, position);
        }
      });
    }
  }
}
