/*
 * Binds an editable, reorderable list of recipe steps to rows. Each row shows a step label counted
 * from 1, the description, optional extra text and a 150x150 thumbnail. The thumbnail is chosen
 * from the step's attachment type and the HelperImage check, and the base URL comes from the
 * SERVERMODE preference. Pressing a row's drag handle asks the OnStartDragListener to start a
 * drag, and each move swaps two entries, rewrites their step fields and reports both to the
 * OnStepListChangedListener. The ViewHolder's select and clear hooks switch the outline and rebind
 * the dropped row, while animateTo reconciles the live list with a new one.
 */
package rms.printdaily.com.recipeapp.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.view.MotionEventCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import java.util.Collections;
import java.util.List;

import rms.printdaily.com.recipeapp.R;
import rms.printdaily.com.recipeapp.helper.HelperImage;
import rms.printdaily.com.recipeapp.helper.HelperPrefs;
import rms.printdaily.com.recipeapp.listener.OnStartDragListener;
import rms.printdaily.com.recipeapp.listener.OnStepListChangedListener;
import rms.printdaily.com.recipeapp.object.JsonStepObject;
import rms.printdaily.com.recipeapp.utility.ItemTouchHelperAdapter;
import rms.printdaily.com.recipeapp.utility.ItemTouchHelperViewHolder;

public class StepRecyclerViewAdapter extends RecyclerView.Adapter<StepRecyclerViewAdapter.ViewHolder>
        implements ItemTouchHelperAdapter {
  /**
   * The caller's list itself, not a copy; every change made here or through getItems acts on it,
   * and onItemMove keeps each step field equal to its list index.
   */
  private List<JsonStepObject> mDataset;
  private OnItemClickListener mListener;
  private OnStartDragListener mDragStartListener;
  private OnStepListChangedListener mListChangedListener;
  private Context mContext;

  // Provide a suitable constructor (depends on the kind of dataset)
  public StepRecyclerViewAdapter(List<JsonStepObject> myDataset, Context context, OnItemClickListener listener, OnStartDragListener dragLlistener, OnStepListChangedListener listChangedListener) {
    mDataset = myDataset;
    mContext = context;
    mListener = listener;
    mDragStartListener = dragLlistener;
    mListChangedListener = listChangedListener;
  }

  // Create new views (invoked by the layout manager)
  @Override
  public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    View view = LayoutInflater.from(parent.getContext())
            .inflate(R.layout.recycler_view_item_step_item, parent, false);
    ViewHolder vh = new ViewHolder(view);
    return vh;
  }

  // Replace the contents of a view (invoked by the layout manager)
  @Override
  public void onBindViewHolder(final ViewHolder holder, int position) {
    final JsonStepObject item = mDataset.get(position);

    // The instance is thrown away at once, so it is built only for whatever its constructor does
    // before the static GetPrefFloat read below.
    new HelperPrefs(mContext);

    //Load Image
    String url = "";

    // 0 selects the local base URL and 1 the blob base URL; any other value leaves url empty, so
    // the default image branch loads the attachment string as it is.
    float serverMode = HelperPrefs.GetPrefFloat("SERVERMODE");
    if (serverMode == 0.0F) {
      //Use Local URL
      url = mContext.getString(R.string.localURL);
    } else if (serverMode == 1.0F) {
      //Use Blob URL
      url = mContext.getString(R.string.blobURL);
    }

    // step holds a 0-based index as text, so "0" shows as "Step 1"; a null or non-numeric step
    // makes parseInt throw NumberFormatException.
    holder.lblStepNo.setText("Step " + String.valueOf(Integer.parseInt(item.step) + 1));
    holder.lblDescription.setText(item.description);
    holder.lblExtraDescription.setText(item.extraDescription);
    // Visibility is set on every branch because holders are recycled, and a row hidden for an
    // earlier step would otherwise stay hidden.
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
            .resize(150, 150)
            .centerCrop()
            .into(holder.imgStep);

    // The placeholder loaded just above covers a null attachment type and one starting with
    // neither "image" nor "video", so such a row does not keep a recycled row's old thumbnail.
    if(item.attachmentType != null){
      if(item.attachmentType.startsWith("image")) {
        // A result of "UPLOADING" shows the pending image, an empty result the placeholder, and
        // any other result is appended to the base URL chosen above.
        String attachment = HelperImage.CheckConditionImage(mContext, item);
        switch (attachment) {
          case "UPLOADING":
            Picasso.get()
                    .load(R.drawable.image_pending)
                    .placeholder(R.drawable.empty_placeholder)
                    .resize(150, 150)
                    .centerCrop()
                    .into(holder.imgStep);
            break;
          case "":
            Picasso.get()
                    .load(R.drawable.empty_placeholder)
                    .resize(150, 150)
                    .centerCrop()
                    .into(holder.imgStep);
            break;
          default:
            Picasso.get()
                    .load(url + attachment)
                    .placeholder(R.drawable.empty_placeholder)
                    .resize(150, 150)
                    .centerCrop()
                    .into(holder.imgStep);
            break;
        }
      } else if(item.attachmentType.startsWith("video")) {
        // Unlike images, the video result is loaded with no base URL prepended, and it has no
        // empty-string case: anything other than "UPLOADING" goes straight to Picasso.
        String videoURL = HelperImage.CheckConditionVideo(mContext, item);
        switch (videoURL) {
          case "UPLOADING":
            Picasso.get()
                    .load(R.drawable.video_pending)
                    .placeholder(R.drawable.empty_placeholder)
                    .resize(150, 150)
                    .centerCrop()
                    .into(holder.imgStep);
            break;
          default:
            Picasso.get()
                    .load(videoURL)
                    .placeholder(R.drawable.empty_placeholder)
                    .resize(150, 150)
                    .centerCrop()
                    .into(holder.imgStep);
            break;
        }
      }
    }

    holder.dragHandle.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        // Only the initial press starts a drag; returning false leaves the touch unconsumed, so
        // the handle's other touch handling still runs.
        if (MotionEventCompat.getActionMasked(event) ==
                MotionEvent.ACTION_DOWN) {
          mDragStartListener.onStartDrag(holder);
        }
        return false;
      }
    });


    // The click listener is rebuilt on every bind so that it reports this bind's item and
    // position.
    holder.bind(item, position, mListener);
  }

  // Return the size of your dataset (invoked by the layout manager)
  @Override
  public int getItemCount() {
    return mDataset.size();
  }

  @Override
  public void onItemMove(int fromPosition, int toPosition) {
    // Swapping and then writing each index into its step keeps step equal to list position.
    // Example: dragging the row at 2 up to 1 swaps them, then the row now at 1 gets step "1" and
    // the row at 2 gets step "2".
    Collections.swap(mDataset, fromPosition, toPosition);

    JsonStepObject tempTo = mDataset.get(toPosition);
    tempTo.step = String.valueOf(toPosition);
    // The set calls store the same objects back; the step writes have already changed them in
    // place.
    mDataset.set(toPosition, tempTo);

    JsonStepObject tempFrom = mDataset.get(fromPosition);
    tempFrom.step = String.valueOf(fromPosition);
    mDataset.set(fromPosition, tempFrom);

    // Both renumbered items are passed to the list-changed listener, which saves each.
    mListChangedListener.onItemChanged(tempFrom);
    mListChangedListener.onItemChanged(tempTo);
    notifyItemMoved(fromPosition, toPosition);
    // The displaced row rebinds now so its "Step N" label and the position captured in bind follow
    // the new order. The dragged row rebinds in onItemClear once it is released.
    notifyItemChanged(fromPosition);
  }

  @Override
  public void onItemDismiss(int position) {
  }

  /**
   * Returns the live backing list; changing it directly skips the notify calls, so the
   * RecyclerView is not told.
   */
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
   * Unlike onItemMove, this shifts every row between the two positions by one and leaves the step
   * fields untouched.
   */
  public void moveItem(int fromPosition, int toPosition) {
    final JsonStepObject item = mDataset.remove(fromPosition);
    mDataset.add(toPosition, item);
    notifyItemMoved(fromPosition, toPosition);
  }

  /**
   * Order matters: removals run first so the add pass inserts at indices that exist, and moves run
   * last, once both lists hold the same items. Example: current [A,B,C] with models [C,A,D]
   * removes B to give [A,C], adds D at 2 to give [A,C,D], then moves A from 0 to 1 to give
   * [C,A,D].
   */
  public void animateTo(List<JsonStepObject> models) {
    applyAndAnimateRemovals(models);
    applyAndAnimateAdditions(models);
    applyAndAnimateMovedItems(models);
  }

  private void applyAndAnimateRemovals(List<JsonStepObject> newModels) {
    // Walks backwards so removing index i does not shift the entries still to be visited.
    for (int i = mDataset.size() - 1; i >= 0; i--) {
      final JsonStepObject model = mDataset.get(i);
      if (!newModels.contains(model)) {
        removeItem(i);
      }
    }
  }

  private void applyAndAnimateAdditions(List<JsonStepObject> newModels) {
    // Membership uses equals, so a model already present is not added again; after the removal
    // pass index i is in range when models has no repeats.
    for (int i = 0, count = newModels.size(); i < count; i++) {
      final JsonStepObject model = newModels.get(i);
      if (!mDataset.contains(model)) {
        addItem(i, model);
      }
    }
  }

  private void applyAndAnimateMovedItems(List<JsonStepObject> newModels) {
    // indexOf finds the first equal entry, and rows already in place are skipped.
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
  public class ViewHolder extends RecyclerView.ViewHolder implements ItemTouchHelperViewHolder {
    public final RelativeLayout container;
    public final ImageView imgStep;
    public final TextView lblStepNo;
    public final TextView lblDescription;
    public final TextView lblExtraDescription;
    public final ImageView dragHandle;

    public ViewHolder(View v) {
      super(v);
      container = (RelativeLayout) v.findViewById(R.id.container);
      imgStep = (ImageView) v.findViewById(R.id.image_step);
      lblStepNo = (TextView) v.findViewById(R.id.label_step_no);
      lblDescription = (TextView) v.findViewById(R.id.label_description);
      lblExtraDescription = (TextView) v.findViewById(R.id.label_extra_description);
      dragHandle = (ImageView) v.findViewById(R.id.drag_handle);
    }

    /**
     * A click reports the index this row had when it was last bound, not necessarily its current
     * one.
     */
    public void bind(final JsonStepObject item, final int position, final OnItemClickListener listener) {
      itemView.setOnClickListener(new View.OnClickListener() {
        @Override public void onClick(View v) {
          listener.onItemClick(item, position);
        }
      });
    }

    @Override
    public void onItemSelected() {
      itemView.setBackgroundResource(R.drawable.recycler_view_item_outline_selected);
    }

    @Override
    public void onItemClear() {
      itemView.setBackgroundResource(R.drawable.recycler_view_item_outline);
      // NO_POSITION means the row is no longer in the adapter, for example after removal, so there
      // is nothing to rebind.
      int adapterPosition = getAdapterPosition();
      if (adapterPosition != RecyclerView.NO_POSITION) {
        notifyItemChanged(adapterPosition);
      }
    }
  }
}
