/*
 * Runnable that unchecks the held CheckBox and re-enables btn_register_pin_app in the view of the
 * host's fragment. getView() is used without a null check, so that fragment must still have its
 * view when this runs.
 */
package app.provision;

import android.widget.CheckBox;

import com.lorsatix.cybersecure.android.R;

import java.util.Objects;

public final class ResetCheckRunnable implements Runnable {
    public final BiometricCallback host;
    public final CheckBox checkBox;

    public ResetCheckRunnable(BiometricCallback host, CheckBox checkBox) {
        this.host = host;
        this.checkBox = checkBox;
    }

    @Override
    public final void run() {
        BiometricCallback biometric = host;
        Objects.requireNonNull(biometric);
        checkBox.setChecked(false);
        biometric.fragment.getView().findViewById(R.id.btn_register_pin_app).setEnabled(true);
    }
}
