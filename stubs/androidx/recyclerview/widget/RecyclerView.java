// Stand-in for androidx.recyclerview.widget.RecyclerView (AndroidX RecyclerView, not served here).
// A ViewGroup that shows an Adapter's items through its LayoutManager: only the items that fit
// are bound and laid out; item views that scroll out, or are left after a change, go back to a
// pool by view type and are bound again for other positions. Dragging scrolls the list.
package androidx.recyclerview.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;

public class RecyclerView extends ViewGroup {
    public static final int NO_POSITION = -1;

    private Adapter adapter;
    private LayoutManager layoutManager;
    final Recycler recycler = new Recycler();
    private final int touchSlop;
    private float lastY;
    private boolean dragging;

    public RecyclerView(Context context) {
        this(context, null);
    }

    public RecyclerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setAdapter(Adapter adapter) {
        if (this.adapter != null) {
            this.adapter.recyclerView = null;
        }
        recycler.clear();
        removeAllViews();
        this.adapter = adapter;
        if (adapter != null) {
            adapter.recyclerView = this;
        }
        if (layoutManager != null) {
            layoutManager.scrollToTop();
        }
        requestLayout();
    }

    public void setLayoutManager(LayoutManager layout) {
        if (layoutManager != null) {
            layoutManager.recyclerView = null;
        }
        recycler.clear();
        removeAllViews();
        layoutManager = layout;
        if (layout != null) {
            layout.recyclerView = this;
        }
        requestLayout();
    }

    /** Text that names this list, its adapter and layout manager in messages. */
    public String exceptionLabel() {
        return " " + super.toString() + ", adapter:" + adapter + ", layout:" + layoutManager
                + ", context:" + getContext();
    }

    void onDataChanged() {
        recycler.invalidateAll();
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthSpec),
                getDefaultSize(getSuggestedMinimumHeight(), heightSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        layoutItems();
    }

    void layoutItems() {
        if (adapter == null || layoutManager == null) {
            return;
        }
        recycler.scrapChildren();
        layoutManager.layoutChildren(recycler);
        recycler.recycleScrap();
        invalidate();
    }

    void scrollVerticallyBy(int dy) {
        if (layoutManager != null && adapter != null && dy != 0) {
            layoutManager.scrollVerticallyBy(dy);
            layoutItems();
        }
    }

    @Override
    public boolean canScrollVertically(int direction) {
        return layoutManager != null && adapter != null && layoutManager.canScrollVertically(direction);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastY = e.getY();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (Math.abs(e.getY() - lastY) > touchSlop) {
                    dragging = true;
                    lastY = e.getY();
                }
                break;
            default:
                break;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastY = e.getY();
                return true;
            case MotionEvent.ACTION_MOVE:
                int dy = Math.round(lastY - e.getY());
                if (dragging || Math.abs(dy) > touchSlop) {
                    dragging = true;
                    lastY = e.getY();
                    scrollVerticallyBy(dy);
                }
                return true;
            default:
                dragging = false;
                return true;
        }
    }

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        return new MarginLayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new MarginLayoutParams(getContext(), attrs);
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof MarginLayoutParams ? new MarginLayoutParams((MarginLayoutParams) p)
                : new MarginLayoutParams(p);
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof MarginLayoutParams;
    }

    /** Holds the item views: those on screen before a layout (by position) and the pool by view type. */
    public final class Recycler {
        private final Map<Integer, ViewHolder> scrap = new HashMap<>();
        private final SparseArray<ArrayList<ViewHolder>> pool = new SparseArray<>();
        private final Map<View, ViewHolder> holders = new IdentityHashMap<>();

        void scrapChildren() {
            for (int i = 0; i < getChildCount(); i++) {
                ViewHolder holder = holders.get(getChildAt(i));
                if (holder.bound) {
                    scrap.put(holder.position, holder);
                } else {
                    toPool(holder);
                }
            }
            removeAllViewsInLayout();
        }

        /** The bound, measured item view for a position, reusing a scrapped or pooled one. */
        View getViewForPosition(int position) {
            int type = adapter.getItemViewType(position);
            ViewHolder holder = scrap.remove(position);
            if (holder != null && holder.itemViewType != type) {
                toPool(holder);
                holder = null;
            }
            if (holder == null) {
                ArrayList<ViewHolder> free = pool.get(type);
                if (free != null && !free.isEmpty()) {
                    holder = free.remove(free.size() - 1);
                } else {
                    holder = adapter.onCreateViewHolder(RecyclerView.this, type);
                    holder.itemViewType = type;
                    holders.put(holder.itemView, holder);
                }
                holder.position = position;
                adapter.onBindViewHolder(holder, position);
                holder.bound = true;
            }
            holder.position = position;
            return holder.itemView;
        }

        void keep(View view, int position) {
            scrap.put(position, holders.get(view));
        }

        void recycleScrap() {
            for (ViewHolder holder : scrap.values()) {
                toPool(holder);
            }
            scrap.clear();
        }

        void invalidateAll() {
            for (int i = 0; i < getChildCount(); i++) {
                (holders.get(getChildAt(i))).bound = false;
            }
        }

        void clear() {
            scrap.clear();
            pool.clear();
            holders.clear();
        }

        private void toPool(ViewHolder holder) {
            holder.position = NO_POSITION;
            holder.bound = false;
            ArrayList<ViewHolder> free = pool.get(holder.itemViewType);
            if (free == null) {
                free = new ArrayList<>();
                pool.put(holder.itemViewType, free);
            }
            free.add(holder);
        }

        void attach(View child) {
            addViewInLayout(child, -1, child.getLayoutParams() == null
                    ? generateDefaultLayoutParams() : child.getLayoutParams(), true);
        }

        int measure(View child) {
            ViewGroup.LayoutParams lp = child.getLayoutParams();
            if (lp == null) {
                lp = generateDefaultLayoutParams();
                child.setLayoutParams(lp);
            }
            int horizontalMargins = 0;
            int verticalMargins = 0;
            if (lp instanceof MarginLayoutParams) {
                MarginLayoutParams mlp = (MarginLayoutParams) lp;
                horizontalMargins = mlp.leftMargin + mlp.rightMargin;
                verticalMargins = mlp.topMargin + mlp.bottomMargin;
            }
            int widthSpec = getChildMeasureSpec(
                    MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY),
                    getPaddingLeft() + getPaddingRight() + horizontalMargins, lp.width);
            int heightSpec = getChildMeasureSpec(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                    verticalMargins, lp.height);
            child.measure(widthSpec, heightSpec);
            return child.getMeasuredHeight() + verticalMargins;
        }

        void place(View child, int top) {
            int left = getPaddingLeft();
            int childTop = top;
            ViewGroup.LayoutParams lp = child.getLayoutParams();
            if (lp instanceof MarginLayoutParams) {
                left += ((MarginLayoutParams) lp).leftMargin;
                childTop += ((MarginLayoutParams) lp).topMargin;
            }
            child.layout(left, childTop, left + child.getMeasuredWidth(), childTop + child.getMeasuredHeight());
        }
    }

    /** Places the items of the list; the one the code sets is a LinearLayoutManager. */
    public abstract static class LayoutManager {
        RecyclerView recyclerView;

        abstract void layoutChildren(Recycler recycler);

        abstract void scrollVerticallyBy(int dy);

        abstract boolean canScrollVertically(int direction);

        abstract void scrollToTop();

        public int getItemCount() {
            return recyclerView == null || recyclerView.adapter == null ? 0 : recyclerView.adapter.getItemCount();
        }
    }

    public abstract static class ViewHolder {
        public final View itemView;
        int position = NO_POSITION;
        int itemViewType;
        boolean bound;

        public ViewHolder(View itemView) {
            if (itemView == null) {
                throw new IllegalArgumentException("itemView may not be null");
            }
            this.itemView = itemView;
        }

        public final int getAdapterPosition() {
            return bound ? position : NO_POSITION;
        }
    }

    public abstract static class Adapter<VH extends ViewHolder> {
        RecyclerView recyclerView;

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        public int getItemViewType(int position) {
            return 0;
        }

        // Any change rebinds every shown item at its position on the next layout.
        private void changed() {
            if (recyclerView != null) {
                recyclerView.onDataChanged();
            }
        }

        public final void notifyItemRangeInserted(int positionStart, int itemCount) {
            changed();
        }

        public final void notifyItemRangeRemoved(int positionStart, int itemCount) {
            changed();
        }
    }
}
