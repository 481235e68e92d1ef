/*
 * Expandable list adapter for note folders that fixes three layouts (expanded group, collapsed
 * group, child) and passes the data and key-to-view mappings straight to
 * SimpleExpandableListAdapter. It overrides two methods: group rows are always inflated fresh, and
 * a child count request for a missing group yields zero.
 */
package org.peltevia.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleExpandableListAdapter;

import java.util.List;
import java.util.Map;

import org.peltevia.R;

public final class NoteDirAdapter extends SimpleExpandableListAdapter {
    public NoteDirAdapter(
        Context context,
        List<? extends Map<String,?>> groupData,
        String[] groupFrom,
        int[] groupTo,
        List<? extends List<? extends Map<String, ?>>> childData,
        String[] childFrom,
        int[] childTo
    ) {
        super(
            context,
            groupData,
            R.layout.item_note_dir_group_expanded,
            R.layout.item_note_dir_group_collapsed,
            groupFrom,
            groupTo,
            childData,
            R.layout.item_note_dir_child,
            childFrom,
            childTo
        );
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        // The superclass reuses any non-null convertView whatever layout it came from; passing
        // null makes it inflate the layout that matches isExpanded, at the cost of one inflation
        // per call.
        return super.getGroupView(groupPosition, isExpanded, null, parent);
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        int count = 0;
        try {
            // If groupPosition has no matching entry in childData, the exception is printed and 0
            // is returned, so the list shows the group with no children.
            count = super.getChildrenCount(groupPosition);
        } catch(IndexOutOfBoundsException e) {
            e.printStackTrace();
        }

        return count;
    }
}
