/*
 * Runnable that unchecks the given checkbox and then re-enables the submit button of the fragment
 * held by the BiometricAuthCallback. requireNonNull fails before the box is touched if no callback
 * was given.
 */
package app.security.settings;

import android.widget.CheckBox;

import java.util.Objects;

public final class UncheckBoxRunnable implements Runnable {
  public final BiometricAuthCallback owner;
  public final CheckBox checkBox;

  @Override
  public final void run() {
    BiometricAuthCallback callback = this.owner;
    CheckBox box = this.checkBox;
    Objects.requireNonNull(callback);
    box.setChecked(false);
    ChangePinFragment.setSubmitEnabled(callback.owner, true);
  }

  public UncheckBoxRunnable(BiometricAuthCallback owner, CheckBox checkBox) {
    this.owner = owner;
    this.checkBox = checkBox;
  }
}
