// Stand-in for NiceSpinner's NiceSpinner: not served by any registry; only the members this app calls.
// A TextView that keeps a list and a selection and shows the selected item; a click (when enabled)
// opens a plain list dialog, and picking an item selects it and tells the listener.
package org.angmarch.views;

import android.app.AlertDialog;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.util.List;

public class NiceSpinner extends TextView {
    private ListAdapter mAdapter;
    private int mSelectedIndex;
    private AdapterView.OnItemSelectedListener mListener;

    public NiceSpinner(Context context) {
        this(context, null);
    }

    public NiceSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(v -> {
            if (!isEnabled() || mAdapter == null) return;
            new AlertDialog.Builder(getContext()).setAdapter(mAdapter, (d, which) -> {
                setSelectedIndex(which);
                if (mListener != null) mListener.onItemSelected(null, this, which, which);
            }).show();
        });
    }

    public <T> void attachDataSource(List<T> list) {
        setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1, list));
    }

    public void setAdapter(ListAdapter adapter) {
        mAdapter = adapter;
        mSelectedIndex = 0;
        setText(adapter.getCount() > 0 ? String.valueOf(adapter.getItem(0)) : "");
    }

    public void setSelectedIndex(int index) {
        if (mAdapter == null || index < 0 || index >= mAdapter.getCount()) return;
        mSelectedIndex = index;
        setText(String.valueOf(mAdapter.getItem(index)));
    }

    public int getSelectedIndex() {
        return mSelectedIndex;
    }

    public void setOnItemSelectedListener(AdapterView.OnItemSelectedListener listener) {
        mListener = listener;
    }

    /** No arrow is drawn here, so there is nothing to hide. */
    public void hideArrow() {
    }
}
