/*
 * Runs on the UI thread after a failed biometric attempt: it clears the checkbox and re-enables
 * the change-PIN submit button through ChangePinFragment.setSubmitEnabled.
 */
package app.security.settings;

import android.widget.CheckBox;

public final class UncheckBiometricRunnable implements Runnable {
    public final BiometricAuthCallback biometricCallback;
    public final CheckBox checkBox;

    public UncheckBiometricRunnable(BiometricAuthCallback biometricCallback, CheckBox checkBox) {
        this.biometricCallback = biometricCallback;
        this.checkBox = checkBox;
    }

    @Override
    public void run() {
        BiometricAuthCallback cb = this.biometricCallback;
        CheckBox checkBox = this.checkBox;
        // setChecked notifies the checkbox's OnCheckedChangeListener when the state actually
        // changes.
        checkBox.setChecked(false);
        ChangePinFragment.setSubmitEnabled(cb.owner, true);
    }
}
