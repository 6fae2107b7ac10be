/*
 * Validates the reset-password form when submit is tapped and, if it passes, requests a public key
 * that PublicKeyResponseHandler uses to continue. Submit and navigation are disabled first, and
 * each validation error shows an OK dialog with a follow-up runnable. Checks run in order: the two
 * password fields must match, they must not be empty, and the date of birth must be filled.
 */
package app.security.settings;

import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import app.security.auth.ServerApi;

import com.lorsatix.cybersecure.android.R;

public final class PasswordSubmitListener implements View.OnClickListener {
    public final ResetPasswordFragment passwordFragment;


    public PasswordSubmitListener(ResetPasswordFragment passwordFragment) {
        this.passwordFragment = passwordFragment;
    }

    @Override
    public void onClick(View v) {
        final ResetPasswordFragment fragment = this.passwordFragment;
        fragment.setSubmitEnabled(false);
        fragment.activity.setNavigationEnabled(false);
        EditText passwordText = fragment.getActivity().findViewById(R.id.in_password);
        EditText reenterText = fragment.getActivity().findViewById(R.id.in_password_reenter);
        EditText dobText = fragment.getActivity().findViewById(R.id.lbl_dob);

        // TextUtils.equals compares contents, so "abc" against "abd" stops here before the empty
        // checks run.
        if (!TextUtils.equals(passwordText.getText(), reenterText.getText())) {
            fragment.store.showOkDialog(fragment.activity, fragment.getString(R.string.error), fragment.getString(R.string.password_not_match), false, new ReenableRunnable(fragment));
            return;
        }

        // After the match check both fields are equal, so this is true only when both are empty.
        if (TextUtils.isEmpty(passwordText.getText()) && TextUtils.isEmpty(reenterText.getText())) {
            fragment.store.showOkDialog(fragment.activity, fragment.getString(R.string.error), fragment.getString(R.string.empty_password_dob), false, new ReenableSubmitRunnable(fragment));
        } else if (TextUtils.isEmpty(dobText.getText())) {
            fragment.store.showOkDialog(fragment.activity, fragment.getString(R.string.error), fragment.getString(R.string.empty_password_dob), false, new EnableSubmitRunnable(fragment));
        } else {
            // The request carries no parameters; the handler keeps the fragment so the change can
            // go on.
            ServerApi.instance.sendRequest(ServerApi.RequestType.GET_PUBLIC_KEY, null, new PublicKeyResponseHandler(fragment));
        }
    }
}
