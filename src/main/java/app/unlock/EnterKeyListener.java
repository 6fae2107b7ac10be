/*
 * Lets the keyboard's Done action press a given button, but only while that button is enabled.
 */
package app.unlock;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.TextView;

public final class EnterKeyListener implements TextView.OnEditorActionListener {

    public final Button button;

    public EnterKeyListener(Button button) {
        this.button = button;
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        boolean handled = false;
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            if(button.isEnabled()) {
                button.performClick();
                handled = true;
            }
        }
        // Returning false for other actions or a disabled button leaves the event to the default
        // editor handling.
        return handled;
    }
}
