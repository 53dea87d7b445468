/*
 * Supplies a spinner with one text row per string in the given list, building every view in code
 * rather than inflating a layout. getView draws the closed spinner as the chosen string, centered,
 * with a down-arrow icon at its right, wrapped in a RelativeLayout. getDropDownView draws each
 * open row as a bare TextView with its own style and background. The four constructors differ only
 * in how many of the six style values they take; any not passed fall back to size 16, padding 16
 * and black for the closed view, and size 18, padding 30 and black for drop-down rows.
 */
package rms.printdaily.com.recipeapp.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import java.util.List;

import rms.printdaily.com.recipeapp.R;

public class CustomSpinnerAdapter extends BaseAdapter implements SpinnerAdapter {

    /**
     * Context used to create every TextView and RelativeLayout; whatever Context the caller passes
     * is stored here.
     */
    private final Context activity;
    /**
     * Kept by reference, so getCount, getItem and both view methods read the list's contents at
     * the moment they are called.
     */
    private List<String> items;

    /**
     * Closed-view style: setTextSize reads the number as scaled pixels (sp), and the padding goes
     * on all four sides in pixels.
     */
    private int spinnerFontSize;
    private int spinnerPadding;
    /**
     * Colors stay as strings and go through Color.parseColor only when a view is built, so a value
     * parseColor cannot read throws at that point, not in the constructor.
     */
    private String spinnerTextColor;

    /**
     * The same three style values, applied to each row of the open drop-down list.
     */
    private int spinnerItemFontSize;
    private int spinnerItemPadding;
    private String spinnerItemTextColor;


    public CustomSpinnerAdapter(Context context, List<String> asr) {
        this.items = asr;
        activity = context;
        this.spinnerFontSize = 16;
        this.spinnerPadding = 16;
        this.spinnerTextColor = "#000000";

        this.spinnerItemFontSize = 18;
        this.spinnerItemPadding = 30;
        this.spinnerItemTextColor = "#000000";
    }

    /**
     * Overrides only the closed view's font size and padding; both colors and all drop-down values
     * keep their defaults.
     */
    public CustomSpinnerAdapter(Context context, List<String> asr, int _spiinerFontSize, int _spinnerPadding) {
        this.items = asr;
        activity = context;
        this.spinnerFontSize = _spiinerFontSize;
        this.spinnerPadding = _spinnerPadding;
        this.spinnerTextColor = "#000000";

        this.spinnerItemFontSize = 18;
        this.spinnerItemPadding = 30;
        this.spinnerItemTextColor = "#000000";
    }

    /**
     * Like the previous constructor, but also sets the closed view's text color; drop-down rows
     * still use 18, 30 and black.
     */
    public CustomSpinnerAdapter(Context context, List<String> asr, int _spiinerFontSize, int _spinnerPadding, String _spinnnerTextColor) {
        this.items = asr;
        activity = context;
        this.spinnerFontSize = _spiinerFontSize;
        this.spinnerPadding = _spinnerPadding;
        this.spinnerTextColor = _spinnnerTextColor;

        this.spinnerItemFontSize = 18;
        this.spinnerItemPadding = 30;
        this.spinnerItemTextColor = "#000000";
    }

    /**
     * Sets all six style values; the first three style the closed view and the last three style
     * the drop-down rows.
     */
    public CustomSpinnerAdapter(Context context, List<String> asr, int _spiinerFontSize, int _spinnerPadding, String _spinnnerTextColor,
                                int _spiinerItemFontSize, int _spinnerItemPadding, String _spinnnerItemTextColor) {
        this.items = asr;
        activity = context;
        this.spinnerFontSize = _spiinerFontSize;
        this.spinnerPadding = _spinnerPadding;
        this.spinnerTextColor = _spinnnerTextColor;
        this.spinnerItemFontSize = _spiinerItemFontSize;
        this.spinnerItemPadding = _spinnerItemPadding;
        this.spinnerItemTextColor = _spinnnerItemTextColor;
    }


    public int getCount() {
        return items.size();
    }

    public Object getItem(int i) {
        return items.get(i);
    }

    /**
     * The position itself serves as the item id, so ids are 0 to getCount() - 1.
     */
    public long getItemId(int i) {
        return i;
    }

    // This view is shown when the spinner is not dropped
    @Override
    public View getView(int i, View view, ViewGroup viewgroup) {

        // The recycled view argument is ignored; a new TextView and wrapper layout are created on
        // every call.
        TextView txt = new TextView(activity);
        txt.setGravity(Gravity.CENTER);
        txt.setPadding(this.spinnerPadding, this.spinnerPadding, this.spinnerPadding, this.spinnerPadding);
        txt.setTextSize(this.spinnerFontSize);
        // Resource id in the third slot puts the arrow at the right edge; zeros leave the other
        // sides empty.
        txt.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_down, 0);

        txt.setText(items.get(i));
        txt.setTextColor(Color.parseColor(this.spinnerTextColor));

        RelativeLayout layout = new RelativeLayout(activity);
        // Full-width text lets CENTER gravity center the string across the whole spinner while the
        // arrow stays at the far right.
        txt.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        layout.addView(txt);
        layout.setGravity(Gravity.CENTER);

        return layout;
    }

    // This view is shown when the spinner is dropped
    @Override
    public View getDropDownView(int i, View convertView, ViewGroup parent) {
        // convertView is ignored here too; each open row is a new TextView with no wrapper layout.
        TextView txt = new TextView(activity);
        txt.setPadding(this.spinnerItemPadding, this.spinnerItemPadding, this.spinnerItemPadding, this.spinnerItemPadding);
        txt.setTextSize(this.spinnerItemFontSize);
        // Vertical centering only, so drop-down text is left-aligned, unlike the centered closed
        // view.
        txt.setGravity(Gravity.CENTER_VERTICAL);
        txt.setText(items.get(i));
        txt.setTextColor(Color.parseColor(this.spinnerItemTextColor));

        txt.setBackgroundResource(R.drawable.spinner_item_background);

        return txt;
    }

}
