package app.unlock;

import android.widget.EditText;

/**
 * Posted with a 50 ms delay from onViewCreated, only when biometrics are off.
 */
public final class ShowKeyboardRunnable implements Runnable {

    public final UnlockFragment fragment;
    public final EditText pinField;

    public ShowKeyboardRunnable(UnlockFragment fragment, EditText pinField) {
        this.fragment = fragment;
        this.pinField = pinField;
    }

    @Override
    public void run() {
        b.w.c_2.S(fragment.m(), pinField);
    }
}
