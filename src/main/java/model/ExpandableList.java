/*
 * Converts flat adapter positions into group and child coordinates, using one expanded flag per
 * group. A collapsed group takes one row and an expanded group takes one row plus its items.
 */
package model;

import java.util.List;

public class ExpandableList {

    public List<? extends ExpandableGroup> groups;

    public boolean[] expanded;

    public ExpandableList(List<? extends ExpandableGroup> groups) {
        super();
        this.groups = groups;
        // The flags array is fixed at the group count here, so a group added to the list later has
        // no flag and getGroupFlatSize would throw ArrayIndexOutOfBoundsException for it.
        this.expanded = new boolean[groups.size()];
        for (int i = 0; i < groups.size(); i++) {
            expanded[i] = false;
        }
    }

    public ExpandableListPosition getExpandablePosition(int flatPos) {
        // flatSize is the offset left to walk. With group 0 expanded with 2 items (size 3) and
        // group 1 collapsed, flat 2 gives CHILD 0/1, and flat 3 becomes 0 at i = 1 and gives GROUP
        // 1.
        int flatSize = flatPos;
        int groupCount = groups.size();
        for (int i = 0; i < groupCount; i++) {
            int groupSize = getGroupFlatSize(i);
            if (flatSize == 0) {
                return ExpandableListPosition.obtain(ExpandableListPosition.GROUP, i, -1, flatPos);
            }

            if (flatSize < groupSize) {
                return ExpandableListPosition.obtain(ExpandableListPosition.CHILD, i, flatSize - 1, flatPos);
            }
            flatSize -= groupSize;
        }
        // Reached only when flatPos is negative or not below the total row count.
        throw new RuntimeException("Unknown state");
    }

    public final int getGroupFlatSize(int groupIndex) {
        int result;
        if (expanded[groupIndex]) {
            ExpandableGroup eg = groups.get(groupIndex);
            result = eg.getItemCount() + 1;
        } else {
            result = 1;
        }
        return result;
    }
}
