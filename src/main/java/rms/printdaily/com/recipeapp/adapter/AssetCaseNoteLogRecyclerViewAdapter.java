/*
 * Shows a list of note entries in a RecyclerView, with one row per entry. onCreateViewHolder
 * inflates the row layout, and ViewHolder looks up its four views once. onBindViewHolder then
 * fills those views from the entry at the given position. The list is read directly each time, so
 * the rows and the item count follow whatever that list holds when the RecyclerView asks.
 */
package rms.printdaily.com.recipeapp.adapter;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import rms.printdaily.com.recipeapp.R;
import rms.printdaily.com.recipeapp.object.JsonAssetCaseNoteLog;

/**
 * Notes of a case or work order shown as a conversation: the user's own notes (isMine) sit on the
 * right, everyone else's on the left with the writer's name.
 */
public class AssetCaseNoteLogRecyclerViewAdapter extends RecyclerView.Adapter<AssetCaseNoteLogRecyclerViewAdapter.ViewHolder> {
    private Context mContext;
    /**
     * Kept as passed, not copied, so later changes to the caller's list show up here once the
     * adapter is notified.
     */
    private List<JsonAssetCaseNoteLog> mDataset;

    public AssetCaseNoteLogRecyclerViewAdapter(Context context, List<JsonAssetCaseNoteLog> myDataset) {
        mContext = context;
        mDataset = myDataset;
    }

    @Override
    public AssetCaseNoteLogRecyclerViewAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.recycler_view_asset_case_note_log, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        final JsonAssetCaseNoteLog item = mDataset.get(position);
        // isMine is a boxed Boolean; null counts as someone else's note.
        boolean isMine = Boolean.TRUE.equals(item.isMine);

        // Rows are recycled, so gravity and visibility are set on every bind for both cases;
        // setting them for one case only would leave a reused row with the previous entry's
        // alignment or label.
        holder.container.setGravity(isMine ? Gravity.END : Gravity.START);
        holder.lblCreatedBy.setVisibility(isMine ? View.GONE : View.VISIBLE);
        // A null writer name becomes an empty label instead of null text; toUpperCase uses the
        // default locale.
        holder.lblCreatedBy.setText(item.createdBy == null ? "" : item.createdBy.toUpperCase());
        holder.lblRemarks.setText(item.remarks);
        holder.lblCreatedDate.setText(item.createdDateText);
    }

    @Override
    public int getItemCount() {
        return mDataset.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public final LinearLayout container;
        public final TextView lblCreatedBy;
        public final TextView lblRemarks;
        public final TextView lblCreatedDate;

        /**
         * The views are looked up once per inflated row, so binding does no repeated findViewById
         * calls.
         */
        public ViewHolder(View v) {
            super(v);
            container = v.findViewById(R.id.container);
            lblCreatedBy = v.findViewById(R.id.lbl_created_by);
            lblRemarks = v.findViewById(R.id.lbl_remarks);
            lblCreatedDate = v.findViewById(R.id.lbl_created_date);
        }
    }
}
