/*
 * Runnable with the same effect as ResetCheckRunnable: it unchecks the held CheckBox and
 * re-enables btn_register_pin_app in the host fragment's view. That view must still exist when
 * this runs.
 */
package app.provision;

import android.widget.CheckBox;

import com.lorsatix.cybersecure.android.R;

import java.util.Objects;

public final class ResetCheckRunnable2 implements Runnable {
    public final BiometricCallback host;
    public final CheckBox checkBox;

    public ResetCheckRunnable2(BiometricCallback host, CheckBox checkBox) {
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
