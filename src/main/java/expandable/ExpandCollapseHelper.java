/*
 * Flips one group's expanded flag in the ExpandableList it shares with the adapter and tells the
 * adapter which flat rows were removed or inserted. The listener is cast to ExpandableAdapter, so
 * passing any other listener type makes a toggle throw ClassCastException.
 */
package expandable;

import androidx.recyclerview.widget.RecyclerView;

import expandable.listener.ExpandCollapseListener;

import model.ExpandableList;
import model.ExpandableListPosition;

public class ExpandCollapseHelper {

    /**
     * The same instance the adapter reads, so a flipped flag immediately changes the adapter's
     * item count and position mapping.
     */
    public ExpandableList expandableList;
    public ExpandCollapseListener listener;

    public ExpandCollapseHelper(ExpandableList expandableList, ExpandCollapseListener listener) {
        this.expandableList = expandableList;
        this.listener = listener;
    }

    /**
     * Toggles the group at the given flat position and returns whether it was expanded before.
     */
    public boolean toggleGroup(int flatPos) {
        ExpandableListPosition elp = expandableList.getExpandablePosition(flatPos);
        int positionStart = 0;

        // The flag is read before it is flipped, so true means the group was expanded and has now
        // been collapsed.
        boolean result = expandableList.expanded[elp.groupPos];


        if (expandableList.expanded[elp.groupPos]) {
            expandableList.expanded[elp.groupPos] = false;
            ExpandCollapseListener ecl = this.listener;
            if (ecl != null) {
                ExpandableList eList = this.expandableList;
                int groupIndex = elp.groupPos;

                // The group's header row sits at the sum of the flat sizes of the groups before
                // it. For example, with group 0 expanded with 3 items (size 4) and group 1
                // collapsed (size 1), group 2's header is at 5 and its children start at 6.
                for (int i = 0; i < groupIndex; i++) {
                    positionStart += eList.getGroupFlatSize(i);
                }

                int groupSize = eList.groups.get(groupIndex).getItemCount();
                // the children start right after the group row
                RecyclerView.Adapter adapter = (ExpandableAdapter) ecl;
                // A group with no items changes only its header, so no range is reported; the
                // removed count equals the item count.
                if (groupSize > 0) {
                    adapter.notifyItemRangeRemoved(positionStart + 1, groupSize);
                }
            }
        } else {
            expandableList.expanded[elp.groupPos] = true;
            ExpandCollapseListener ecl = this.listener;
            if (ecl != null) {
                ExpandableList eList = this.expandableList;
                int groupIndex = elp.groupPos;

                for (int i = 0; i < groupIndex; i++) {
                    positionStart += eList.getGroupFlatSize(i);
                }
                // Only this group's flag has changed, so the sizes of the earlier groups, and
                // therefore positionStart, are the same as before the toggle.
                int groupSize = eList.groups.get(groupIndex).getItemCount();
                RecyclerView.Adapter adapter = (ExpandableAdapter) ecl;
                if (groupSize > 0) {
                    adapter.notifyItemRangeInserted(positionStart + 1, groupSize);
                }
            }
        }
        return result;
    }

}
