/*
 * Receives BiometricPrompt results for ChangePinFragment, stores the outcome in the owner's
 * biometricActive flag and posts the follow-up UI work through runOnUiThread, because prompt
 * callbacks may arrive off the UI thread.
 */
package app.security.settings;

import android.widget.CheckBox;

import androidx.biometric.BiometricPrompt;

//biometric prompt callback
public class BiometricAuthCallback extends BiometricPrompt.AuthenticationCallback {
    public final ChangePinFragment owner;
    public final CheckBox checkBox;

    public BiometricAuthCallback(ChangePinFragment owner, CheckBox checkBox) {
        super();
        this.owner = owner;
        this.checkBox = checkBox;
    }

    @Override
    public void onAuthenticationError(int errorCode, CharSequence errorMessage) {
        // Error and failure both clear the flag but post different runnables; only the failure
        // path re-enables submit, through UncheckBiometricRunnable.
        owner.biometricActive = false;
        owner.getActivity().runOnUiThread(new UncheckBoxRunnable(this, checkBox));
    }

    @Override
    public void onAuthenticationFailed() {
        owner.biometricActive = false;
        owner.getActivity().runOnUiThread(new UncheckBiometricRunnable(this, checkBox));
    }

    @Override
    public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
        // Success sets the flag before PinResultRunnable runs on the UI thread.
        owner.biometricActive = true;
        owner.getActivity().runOnUiThread(new PinResultRunnable(this));
    }
}
