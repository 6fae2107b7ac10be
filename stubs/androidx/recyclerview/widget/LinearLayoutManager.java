// Stand-in for androidx.recyclerview.widget.LinearLayoutManager (AndroidX RecyclerView, not served
// here): a vertical list. It keeps the first shown position and how far it is scrolled past,
// and fills the list from there down to its bottom edge.
package androidx.recyclerview.widget;

import android.content.Context;
import android.view.View;

import java.util.ArrayList;

public class LinearLayoutManager extends RecyclerView.LayoutManager {
    private int firstPosition;
    private int firstOffset;
    private boolean moreBelow;

    public LinearLayoutManager(Context context) {
    }

    @Override
    void scrollToTop() {
        firstPosition = 0;
        firstOffset = 0;
    }

    @Override
    void scrollVerticallyBy(int dy) {
        firstOffset += dy;
    }

    @Override
    boolean canScrollVertically(int direction) {
        return direction < 0 ? firstPosition > 0 || firstOffset > 0 : moreBelow;
    }

    @Override
    void layoutChildren(RecyclerView.Recycler recycler) {
        RecyclerView rv = recyclerView;
        int count = getItemCount();
        moreBelow = false;
        if (count == 0) {
            scrollToTop();
            return;
        }
        if (firstPosition >= count) {
            firstPosition = count - 1;
            firstOffset = 0;
        }
        int top = rv.getPaddingTop();
        int space = rv.getHeight() - rv.getPaddingBottom() - top;
        // Scrolled up past the first shown item: step back to earlier items.
        while (firstOffset < 0 && firstPosition > 0) {
            firstPosition--;
            firstOffset += heightOf(recycler, firstPosition);
        }
        if (firstOffset < 0) {
            firstOffset = 0;
        }
        // Scrolled down past whole items: step on to later ones.
        while (firstPosition < count - 1) {
            int h = heightOf(recycler, firstPosition);
            if (firstOffset < h) {
                break;
            }
            firstOffset -= h;
            firstPosition++;
        }
        ArrayList<View> shown = new ArrayList<>();
        ArrayList<Integer> heights = new ArrayList<>();
        int y = -firstOffset;
        int position = firstPosition;
        while (position < count && y < space) {
            View child = recycler.getViewForPosition(position);
            int h = recycler.measure(child);
            shown.add(child);
            heights.add(h);
            y += h;
            position++;
        }
        // The end of the list is in view with a gap below it: move the items down to close it.
        if (position == count && y < space && (firstPosition > 0 || firstOffset > 0)) {
            int gap = space - y;
            while (gap > 0 && (firstOffset > 0 || firstPosition > 0)) {
                if (firstOffset == 0) {
                    firstPosition--;
                    View child = recycler.getViewForPosition(firstPosition);
                    int h = recycler.measure(child);
                    shown.add(0, child);
                    heights.add(0, h);
                    firstOffset = h;
                }
                int step = Math.min(gap, firstOffset);
                firstOffset -= step;
                gap -= step;
            }
            y = space - gap;
        }
        moreBelow = position < count || y > space;
        int childTop = top - firstOffset;
        for (int i = 0; i < shown.size(); i++) {
            View child = shown.get(i);
            recycler.attach(child);
            recycler.place(child, childTop);
            childTop += heights.get(i);
        }
    }

    private int heightOf(RecyclerView.Recycler recycler, int position) {
        View child = recycler.getViewForPosition(position);
        int h = recycler.measure(child);
        recycler.keep(child, position);
        return h;
    }
}
