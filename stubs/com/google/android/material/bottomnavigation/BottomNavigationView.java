// Stand-in for com.google.android.material.bottomnavigation.BottomNavigationView (Material
// Components, not served here). Its menu is inflated from the layout's "menu" attribute into a
// framework Menu; each item is shown as a button with its icon and title. Choosing an enabled item
// (tap or setSelectedItemId) asks the listener and, if it agrees, marks the item selected.
package com.google.android.material.bottomnavigation;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.google.android.material.badge.BadgeDrawable;

public class BottomNavigationView extends FrameLayout {

    public interface OnNavigationItemSelectedListener {
        boolean onNavigationItemSelected(MenuItem item);
    }

    private final Menu menu;
    private final LinearLayout itemRow;
    private final SparseArray<TextView> itemViews = new SparseArray<>();
    private final SparseArray<BadgeDrawable> badges = new SparseArray<>();
    private OnNavigationItemSelectedListener listener;

    public BottomNavigationView(Context context) {
        this(context, null);
    }

    public BottomNavigationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        menu = new PopupMenu(context, this).getMenu();
        itemRow = new LinearLayout(context);
        itemRow.setOrientation(LinearLayout.HORIZONTAL);
        addView(itemRow, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        for (int i = 0; attrs != null && i < attrs.getAttributeCount(); i++) {
            int attrId = attrs.getAttributeNameResource(i);
            if ("menu".equals(attrs.getAttributeName(i)) && attrId != 0) {
                TypedArray a = context.obtainStyledAttributes(attrs, new int[] {attrId});
                int menuRes = a.getResourceId(0, 0);
                a.recycle();
                if (menuRes != 0) {
                    new MenuInflater(context).inflate(menuRes, menu);
                }
            }
        }
        for (int i = 0; i < menu.size(); i++) {
            final MenuItem item = menu.getItem(i);
            item.setCheckable(true);
            item.setChecked(i == 0);
            TextView view = new TextView(context);
            view.setGravity(Gravity.CENTER);
            view.setText(item.getTitle());
            view.setCompoundDrawablesWithIntrinsicBounds(null, item.getIcon(), null, null);
            view.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    select(item);
                }
            });
            itemRow.addView(view, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
            itemViews.put(item.getItemId(), view);
        }
        syncItemViews();
    }

    public Menu getMenu() {
        return menu;
    }

    public void setOnNavigationItemSelectedListener(OnNavigationItemSelectedListener listener) {
        this.listener = listener;
    }

    public void setSelectedItemId(int itemId) {
        MenuItem item = menu.findItem(itemId);
        if (item != null) {
            select(item);
        }
    }

    public BadgeDrawable getOrCreateBadge(int menuItemId) {
        BadgeDrawable badge = badges.get(menuItemId);
        if (badge == null) {
            final TextView anchor = itemViews.get(menuItemId);
            if (anchor == null) {
                throw new IllegalArgumentException(menuItemId + " is not a valid view id");
            }
            final BadgeDrawable created = BadgeDrawable.create(getContext());
            anchor.getOverlay().add(created);
            anchor.addOnLayoutChangeListener(new OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int l, int t, int r, int b, int ol, int ot, int or, int ob) {
                    placeBadge(created, anchor);
                }
            });
            placeBadge(created, anchor);
            badges.put(menuItemId, created);
            badge = created;
        }
        return badge;
    }

    private void placeBadge(BadgeDrawable badge, TextView anchor) {
        int size = Math.round(16 * getResources().getDisplayMetrics().density);
        int right = anchor.getWidth() / 2 + size * 3 / 2;
        badge.setBounds(right - size, anchor.getPaddingTop(), right, anchor.getPaddingTop() + size);
    }

    private void select(MenuItem item) {
        if (!item.isEnabled()) {
            return;
        }
        if (listener != null && !listener.onNavigationItemSelected(item)) {
            return;
        }
        for (int i = 0; i < menu.size(); i++) {
            menu.getItem(i).setChecked(menu.getItem(i) == item);
        }
        syncItemViews();
    }

    private void syncItemViews() {
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            TextView view = itemViews.get(item.getItemId());
            view.setEnabled(item.isEnabled());
            view.setSelected(item.isChecked());
            float alpha = !item.isEnabled() ? 0.38f : item.isChecked() ? 1f : 0.6f;
            if (view.getAlpha() != alpha) {
                view.setAlpha(alpha);
            }
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Items enabled or disabled through getMenu() show their state on the next draw.
        syncItemViews();
        super.dispatchDraw(canvas);
    }
}
