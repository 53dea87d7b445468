/*
 * Binds stock count detail records to rows showing the serial number, a quantity with its unit, an
 * optional alternate quantity with a second unit, the bin location and remarks. Empty optional
 * texts are shown as "-", and the alternate quantity row appears only when the record has a second
 * unit name. Each bind attaches two listeners: a row tap goes to the OnItemClickListener and the
 * delete icon to the OnDeleteButtonClickListener, both with the record and its bind-time position.
 * Nothing in this adapter removes entries from its list.
 */
package rms.printdaily.com.recipeapp.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import rms.printdaily.com.recipeapp.R;
import rms.printdaily.com.recipeapp.helper.HelperNumber;
import rms.printdaily.com.recipeapp.helper.HelperString;
import rms.printdaily.com.recipeapp.object.JsonStockCountDetailInfoObject;

public class StockCountDetailInfoRecyclerViewAdapter extends RecyclerView.Adapter<StockCountDetailInfoRecyclerViewAdapter.ViewHolder> {
  /**
   * Shared with the caller, since getItems returns this same list.
   */
  private List<JsonStockCountDetailInfoObject> mDataset;
  private OnItemClickListener mListener;
  private OnDeleteButtonClickListener mDeleteListener;
  private Context mContext;

  // Provide a suitable constructor (depends on the kind of dataset)
  public StockCountDetailInfoRecyclerViewAdapter(List<JsonStockCountDetailInfoObject> myDataset, Context context, OnItemClickListener listener, OnDeleteButtonClickListener deleteListener) {
    mContext = context;
    mDataset = myDataset;
    mListener = listener;
    mDeleteListener = deleteListener;
  }

  // Create new views (invoked by the layout manager)
  @Override
  public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    View view = LayoutInflater.from(parent.getContext())
            .inflate(R.layout.recycler_view_stockcount_info_item, parent, false);
    ViewHolder vh = new ViewHolder(view);
    return vh;
  }

  // Replace the contents of a view (invoked by the layout manager)
  @Override
  public void onBindViewHolder(final ViewHolder holder, int position) {
    final JsonStockCountDetailInfoObject item = mDataset.get(position);

    String serialNo = item.serialNo;
    double quantity = item.quantity;
    double quantity2 = item.quantity2;
    String uomName = item.uomName;
    // Null or empty optional fields fall back to "-" so their labels never appear blank; serialNo
    // and uomName are shown as they are.
    String uomName2 = HelperString.IsNullOrEmpty(item.uomName2) ? "-" : item.uomName2;
    String remarks = HelperString.IsNullOrEmpty(item.remarks) ? "-" : item.remarks;
    String binLocation = HelperString.IsNullOrEmpty(item.binLocation) ? "-" : item.binLocation;

    holder.lblBinLocation.setText(binLocation);
    holder.lblRemarks.setText(remarks);
    holder.lblSerialNo.setText(serialNo);
    // Both quantities are formatted with the pattern "#,##0.##", and the unit name follows after a
    // space.
    holder.lblQtyUom.setText(HelperNumber.Formatter(quantity, "#,##0.##") + " " + uomName);

    // Tests the raw uomName2, not the "-" substitute, so a missing second unit hides the whole
    // alternate row; visibility is set both ways because rows are recycled.
    if(!HelperString.IsNullOrEmpty(item.uomName2)){
      holder.lblQtyUomAlt.setText(HelperNumber.Formatter(quantity2, "#,##0.##") + " " + uomName2);
      holder.rowAltQty.setVisibility(View.VISIBLE);
    } else {
      holder.rowAltQty.setVisibility(View.GONE);
    }

    holder.bind(item, position, mListener, mDeleteListener);
  }

  // Return the size of your dataset (invoked by the layout manager)
  @Override
  public int getItemCount() {
    return mDataset.size();
  }

  public List<JsonStockCountDetailInfoObject> getItems() {
    return mDataset;
  }

  public interface OnItemClickListener {
    void onItemClick(JsonStockCountDetailInfoObject item, int position);
  }

  public interface OnDeleteButtonClickListener {
    void onDeleteButtonClick(JsonStockCountDetailInfoObject item, int position);
  }

  // Provide a reference to the views for each data item
  // Complex data items may need more than one view per item, and
  // you provide access to all the views for a data item in a view holder
  public class ViewHolder extends RecyclerView.ViewHolder {
    public final RelativeLayout container;
    public final LinearLayout rowAltQty;
    public final TextView lblSerialNo;
    public final TextView lblQtyUom;
    public final TextView lblQtyUomAlt;
    public final TextView lblBinLocation;
    public final TextView lblRemarks;
    public final ImageView btnDelete;

    public ViewHolder(View v) {
      super(v);
      container = (RelativeLayout) v.findViewById(R.id.container);
      rowAltQty = (LinearLayout) v.findViewById(R.id.row_alt_quantity);
      lblSerialNo = (TextView) v.findViewById(R.id.lbl_serial_no);
      lblQtyUom = (TextView) v.findViewById(R.id.lbl_quantity_uom);
      lblQtyUomAlt = (TextView) v.findViewById(R.id.lbl_alt_quantity_uom);
      lblBinLocation = (TextView) v.findViewById(R.id.lbl_bin_location);
      lblRemarks = (TextView) v.findViewById(R.id.lbl_remarks);
      btnDelete = (ImageView) v.findViewById(R.id.btn_delete);
    }

    /**
     * Both listeners capture the position at bind time, so after inserts or removals without a
     * rebind the reported position can differ from the row's current index.
     */
    public void bind(final JsonStockCountDetailInfoObject item, final int position, final OnItemClickListener listener, final OnDeleteButtonClickListener deleteListener) {
      itemView.setOnClickListener(new View.OnClickListener() {
        @Override public void onClick(View v) {
          listener.onItemClick(item, position);
        }
      });
      btnDelete.setOnClickListener(new View.OnClickListener() {
        @Override public void onClick(View v) {
          deleteListener.onDeleteButtonClick(item, position);
        }
      });
    }
  }
}
