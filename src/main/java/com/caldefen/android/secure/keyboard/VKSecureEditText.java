package com.caldefen.android.secure.keyboard;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Point;
import android.inputmethodservice.KeyboardView;
import android.text.Editable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.PopupWindow;

import com.caldefen.android.LayoutRefreshListener;
import com.caldefen.android.PopupPositionListener;
import com.caldefen.android.SecureKeyboardController;

/**
 * An edit text that takes its input from the SDK's own keyboard (SecureKeyboardController) shown
 * in a popup while it has focus, never from the system input method.
 */
public class VKSecureEditText extends EditText implements SpecialKeyListener {
    private static final float KEYBOARD_HEIGHT_DP = 220.0f;

    private final boolean randomized;
    private PopupWindow keyboardPopup;
    private boolean layoutPending;

    public VKSecureEditText(Context context) {
        this(context, null);
    }

    public VKSecureEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        boolean shuffle = false;
        if (attrs != null && VKeySecureKeypad.VKSecureEditTextAttrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, VKeySecureKeypad.VKSecureEditTextAttrs);
            shuffle = a.getBoolean(VKeySecureKeypad.VKSecureEditTextRandomizedIdx, false);
            a.recycle();
        }
        randomized = shuffle;
        setShowSoftInputOnFocus(false);
        addOnLayoutChangeListener(new LayoutRefreshListener(this));
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, android.graphics.Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        if (focused) {
            showKeyboard();
        } else {
            hideKeyboard();
        }
    }

    private void showKeyboard() {
        if (keyboardPopup != null || VKeySecureKeypad.VKSecureKeyboardLayout == 0) {
            return;
        }
        SecureKeyboardController controller = new SecureKeyboardController(this, randomized, this, CapsLockState.CAPS_LOCK_STATE_LOWER);
        KeyboardView keyboardView = controller.createKeyboardView();
        View root = getRootView();
        keyboardPopup = new PopupWindow(keyboardView, getPopupWidth(this, root), convertDpToPixel(KEYBOARD_HEIGHT_DP));
        keyboardPopup.showAtLocation(root, Gravity.NO_GRAVITY, getPopupX(this, root), getAppUsableScreenSize().y - convertDpToPixel(KEYBOARD_HEIGHT_DP));
        root.addOnLayoutChangeListener(new PopupPositionListener(this, root));
        layoutPending = true;
    }

    private void hideKeyboard() {
        if (keyboardPopup != null) {
            keyboardPopup.dismiss();
            keyboardPopup = null;
        }
    }

    /** Types the text at the cursor, replacing any selection. */
    public void addText(String text) {
        Editable editable = getText();
        int start = Math.max(getSelectionStart(), 0);
        int end = Math.max(getSelectionEnd(), 0);
        editable.replace(Math.min(start, end), Math.max(start, end), text);
    }

    /** Enter (10) closes the keyboard. */
    @Override
    public void onSpecialKeyClicked(int keyCode) {
        if (keyCode == 10) {
            hideKeyboard();
        }
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }

    /** Whether a layout pass is still owed since the keyboard was shown; clears it. */
    public static boolean refreshLayoutState(VKSecureEditText editText) {
        boolean pending = editText.layoutPending;
        editText.layoutPending = false;
        return pending;
    }

    public static PopupWindow getKeyboardPopup(VKSecureEditText editText) {
        return editText.keyboardPopup;
    }

    public Point getAppUsableScreenSize() {
        Point size = new Point();
        ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getSize(size);
        return size;
    }

    public static int convertDpToPixel(float dp) {
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }

    public static int getPopupX(VKSecureEditText editText, View view) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        return location[0];
    }

    public static int getPopupWidth(VKSecureEditText editText, View view) {
        return view.getWidth();
    }
}
