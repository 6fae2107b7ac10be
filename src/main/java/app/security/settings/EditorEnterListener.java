/*
 * Editor action listener that turns the keyboard's Done action into a click on the stored button,
 * but only while that button is enabled.
 */
package app.security.settings;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.TextView;

public final class EditorEnterListener implements TextView.OnEditorActionListener {
    public final Button button;

    public EditorEnterListener(Button button) {
        this.button = button;
    }

    @Override
    public final boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
        Button button = this.button;
        if (actionId == EditorInfo.IME_ACTION_DONE && button.isEnabled()) {
            button.performClick();
            // Returning true marks the action as consumed; any other action, or a disabled button,
            // returns false so the TextView applies its default handling.
            return true;
        }
        return false;
    }
}
