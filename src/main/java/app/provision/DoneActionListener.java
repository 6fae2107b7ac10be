/*
 * Editor action handler for the OTP field that turns the keyboard's Done action into a click on
 * the submit button.
 */
package app.provision;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.TextView;
import app.util.KeyboardUtil;

public final class DoneActionListener implements TextView.OnEditorActionListener {
    public final ProvisionFragment fragment;
    public final Button submitButton;

    public DoneActionListener(ProvisionFragment fragment, Button submitButton) {
        this.fragment = fragment;
        this.submitButton = submitButton;
    }

    @Override
    public final boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
        // The enabled check skips submission while setSubmitEnabled(false) keeps the button off
        // during a pending request.
        if (actionId == EditorInfo.IME_ACTION_DONE && submitButton.isEnabled()) {
            KeyboardUtil.hideKeyboard(fragment.activity);
            submitButton.performClick();
            return true;
        }
        // Other actions return false so the editor applies its default handling.
        return false;
    }
}
