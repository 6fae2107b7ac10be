/*
 * Describes one flat row by its type, group index, child index (-1 for a header) and flat
 * position. obtain takes an instance from a static pool under a lock, or creates one when the pool
 * is empty, and no method here puts instances back into the pool.
 */
package model;

import java.util.ArrayList;

public class ExpandableListPosition {
    /**
     * These values also serve as RecyclerView view types in the adapter.
     */
    public static final int GROUP = 2;
    public static final int CHILD = 1;
    public static ArrayList<ExpandableListPosition> pool = new ArrayList<>(5);

    public int groupPos;
    public int childPos;
    public int flatListPos;
    public int type;


    public static ExpandableListPosition obtain(int type, int groupPos, int childPos, int flatListPos) {
        ExpandableListPosition elp;
        // The lock is the shared static pool list itself, so callers on different threads do not
        // take the same instance.
        synchronized (pool) {
            if (pool.size() > 0) {
                elp = pool.remove(0);
            } else {
                elp = new ExpandableListPosition();
            }
        }
        elp.groupPos = 0;
        elp.childPos = 0;
        elp.flatListPos = 0;
        elp.type = 0;

        elp.type = type;
        elp.groupPos = groupPos;
        elp.childPos = childPos;
        elp.flatListPos = flatListPos;
        return elp;
    }

    public ExpandableListPosition() {

    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The exact class is compared, so an instance of a subclass never equals an
        // ExpandableListPosition.
        if (o == null || ExpandableListPosition.class != o.getClass()) return false;
        ExpandableListPosition that = (ExpandableListPosition) o;

        if (groupPos != that.groupPos) return false;
        if (childPos != that.childPos) return false;
        if (flatListPos != that.flatListPos) return false;
        return type == that.type;
    }

    @Override
    public int hashCode() {
        // Combines the same four fields that equals compares, with multiplier 31, so equal
        // positions have equal hashes.
        int result = groupPos;
        result = 31 * result + childPos;
        result = 31 * result + flatListPos;
        result = 31 * result + type;
        return result;
    }

    @Override
    public String toString() {
        return "ExpandableListPosition{" +
                "groupPos=" + groupPos +
                ", childPos=" + childPos +
                ", flatListPos=" + flatListPos +
                ", type=" + type +
                '}';
    }
}
