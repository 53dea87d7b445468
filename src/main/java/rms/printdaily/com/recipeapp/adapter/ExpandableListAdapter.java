/*
 * Feeds an ExpandableListView from a header list and a map from each header string to its lines of
 * text. A group position indexes the header list, and that header string is then looked up in the
 * map to find its children, so the two collections must agree. Both collections are held as
 * passed. Row views are inflated only when no recycled convertView is supplied, and their text is
 * set on each call. Group and child IDs are plain positions.
 */
package rms.printdaily.com.recipeapp.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;

import rms.printdaily.com.recipeapp.R;

/**
 * Headers with their lines of text under them, as on the help screen. Each header string is the
 * key of its child list.
 */
public class ExpandableListAdapter extends BaseExpandableListAdapter {
    private Context mContext;
    private List<String> mListDataHeader;
    private HashMap<String, List<String>> mListDataChild;

    public ExpandableListAdapter(Context context, List<String> listDataHeader, HashMap<String, List<String>> listChildData) {
        mContext = context;
        mListDataHeader = listDataHeader;
        mListDataChild = listChildData;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // Unlike getChildrenCount, this has no null check. It is only reached for child positions
        // below getChildrenCount, which is 0 for a header that is missing from the map.
        return mListDataChild.get(mListDataHeader.get(groupPosition)).get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // The ID is the index within its group, so IDs repeat across groups; for example, the
        // second child of every group gets 1.
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Inflating with the parent but without attaching takes layout params from the parent,
            // and the list itself adds the row.
            convertView = LayoutInflater.from(mContext).inflate(R.layout.list_help_item, parent, false);
        }
        TextView lblListItem = convertView.findViewById(R.id.lbl_list_item);
        lblListItem.setText((String) getChild(groupPosition, childPosition));
        return convertView;
    }

    /**
     * A header without an entry in the child map has no children.
     */
    @Override
    public int getChildrenCount(int groupPosition) {
        List<String> children = mListDataChild.get(mListDataHeader.get(groupPosition));
        // For example, a header "Tips" with no map key gives 0, and expanding it shows nothing
        // instead of throwing.
        return children == null ? 0 : children.size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return mListDataHeader.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return mListDataHeader.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.list_help_group, parent, false);
        }
        TextView lblListHeader = convertView.findViewById(R.id.lbl_list_header);
        lblListHeader.setText((String) getGroup(groupPosition));
        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        // IDs are positions, which shift when the lists change, so they are reported as not
        // stable.
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
