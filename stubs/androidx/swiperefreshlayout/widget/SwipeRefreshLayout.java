// Stand-in for androidx.swiperefreshlayout.widget.SwipeRefreshLayout (AndroidX, not served here).
// A FrameLayout around one scrolling child: pulling down while the child is at its top shows a
// spinner and calls the OnRefreshListener; setRefreshing(false) hides the spinner again.
package androidx.swiperefreshlayout.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

public class SwipeRefreshLayout extends FrameLayout {
    private static final int TRIGGER_DP = 64;

    public interface OnRefreshListener {
        void onRefresh();
    }

    private OnRefreshListener listener;
    private ProgressBar spinner;
    private boolean refreshing;
    private float downY = -1;

    public SwipeRefreshLayout(Context context) {
        this(context, null);
    }

    public SwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        this.listener = listener;
    }

    public void setRefreshing(boolean refreshing) {
        this.refreshing = refreshing;
        if (refreshing && spinner == null) {
            spinner = new ProgressBar(getContext());
            spinner.setIndeterminate(true);
            addView(spinner, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                    Gravity.TOP | Gravity.CENTER_HORIZONTAL));
        }
        if (spinner != null) {
            spinner.setVisibility(refreshing ? View.VISIBLE : View.GONE);
        }
    }

    private boolean childAtTop() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child != spinner && child.canScrollVertically(-1)) {
                return false;
            }
        }
        return true;
    }

    private boolean pulledFar(MotionEvent e) {
        return downY >= 0 && e.getY() - downY > TRIGGER_DP * getResources().getDisplayMetrics().density;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        if (!isEnabled() || refreshing) {
            return false;
        }
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = childAtTop() ? e.getY() : -1;
                return false;
            case MotionEvent.ACTION_MOVE:
                return childAtTop() && pulledFar(e);
            default:
                return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        if (!isEnabled() || refreshing) {
            return false;
        }
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = childAtTop() ? e.getY() : -1;
                return downY >= 0;
            case MotionEvent.ACTION_MOVE:
                return true;
            case MotionEvent.ACTION_UP:
                if (pulledFar(e)) {
                    setRefreshing(true);
                    if (listener != null) {
                        listener.onRefresh();
                    }
                }
                downY = -1;
                return true;
            default:
                downY = -1;
                return false;
        }
    }
}
