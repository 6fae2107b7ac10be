/*
 * Opens the soft keyboard for the PIN field when run; the unlock screen posts it with a short
 * delay during view setup.
 */
package app.unlock;

import android.widget.EditText;
import app.util.KeyboardUtil;

public final class ShowKeyboardRunnable implements Runnable {

    public final UnlockFragment fragment;
    public final EditText pinField;

    public ShowKeyboardRunnable(UnlockFragment fragment, EditText pinField) {
        this.fragment = fragment;
        this.pinField = pinField;
    }

    @Override
    public void run() {
        KeyboardUtil.showKeyboard(fragment.getContext(), pinField);
    }
}
