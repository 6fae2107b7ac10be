/*
 * Checks a typed PIN against the token store and either opens the next screen or shows an
 * invalid-PIN dialog.
 */
package app.unlock;

import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import app.security.auth.VTapManager;

import com.lorsatix.cybersecure.android.R;

public final class LoginClickListener implements View.OnClickListener {

    public final UnlockFragment fragment;
    public final EditText pinField;

    public LoginClickListener(UnlockFragment fragment, EditText pinField) {
        this.fragment = fragment;
        this.pinField = pinField;
    }

    @Override
    public void onClick(View v) {
        // A PIN shorter than six characters is rejected before any store lookup; for example
        // "12345" shows the error and keeps the field text.
        if (!TextUtils.isEmpty(pinField.getText()) && pinField.getText().length() >= 6) {
            VTapManager store = VTapManager.getInstance(fragment.getContext());
            if (!store.verifyTokenPin(pinField.getText().toString())) {
                // Clearing the field after a failed verification makes the user retype the whole
                // PIN.
                pinField.setText("");
                fragment.dialogs.showOkDialog(fragment.activity, fragment.getString(R.string.error), fragment.getString(R.string.invalid_pin), false, null);
            } else {
                fragment.navigateToNextScreen();
            }
        } else {
            fragment.dialogs.showOkDialog(fragment.activity, fragment.getString(R.string.error), fragment.getString(R.string.invalid_pin), false, null);
        }
    }
}
