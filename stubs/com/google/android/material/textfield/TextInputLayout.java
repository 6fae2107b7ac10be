// Stand-in for com.google.android.material.textfield.TextInputLayout (Material Components, not
// served here). A horizontal LinearLayout around its EditText; when the layout sets endIconMode
// (or endIconDrawable), an end icon button follows the EditText and runs the listener set with
// setEndIconOnClickListener.
package com.google.android.material.textfield;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;

public class TextInputLayout extends LinearLayout {
    private final ImageButton endIcon;
    private boolean endIconShown;

    public TextInputLayout(Context context) {
        this(context, null);
    }

    public TextInputLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        endIcon = new ImageButton(context);
        endIcon.setBackground(null);
        Drawable icon = null;
        for (int i = 0; attrs != null && i < attrs.getAttributeCount(); i++) {
            String name = attrs.getAttributeName(i);
            int attrId = attrs.getAttributeNameResource(i);
            if (attrId == 0) {
                continue;
            }
            TypedArray a = context.obtainStyledAttributes(attrs, new int[] {attrId});
            if ("endIconMode".equals(name)) {
                endIconShown = a.getInt(0, 0) != 0;
            } else if ("endIconDrawable".equals(name)) {
                icon = a.getDrawable(0);
                endIconShown = true;
            }
            a.recycle();
        }
        endIcon.setImageDrawable(icon != null ? icon
                : context.getDrawable(android.R.drawable.ic_menu_view));
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        if (child instanceof EditText) {
            super.addView(child, index, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
            if (endIconShown && endIcon.getParent() == null) {
                super.addView(endIcon, -1, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            }
        } else {
            super.addView(child, index, params);
        }
    }

    public void setEndIconOnClickListener(View.OnClickListener listener) {
        endIcon.setOnClickListener(listener);
    }
}
