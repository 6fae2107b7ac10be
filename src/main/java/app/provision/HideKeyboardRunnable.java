/*
 * Runnable that calls KeyboardUtil.showKeyboard for the held EditText; the held view is used only
 * to obtain the context for that call.
 */
package app.provision;

import android.view.View;
import android.widget.EditText;

import app.util.KeyboardUtil;

public final class HideKeyboardRunnable implements Runnable {
    public final View view;
    public final EditText editText;

    public HideKeyboardRunnable(View view, EditText editText) {
        this.view = view;
        this.editText = editText;
    }

    @Override
    public final void run() {
        KeyboardUtil.showKeyboard(view.getContext(), editText);
    }
}
