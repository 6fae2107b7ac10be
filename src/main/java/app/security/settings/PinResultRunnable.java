/*
 * Runnable that re-enables the submit button of the fragment held by the given
 * BiometricAuthCallback.
 */
package app.security.settings;

public final class PinResultRunnable implements Runnable {
  public final BiometricAuthCallback owner;

  @Override
  public final void run() {
    ChangePinFragment.setSubmitEnabled(owner.owner, true);
  }

  public PinResultRunnable(BiometricAuthCallback owner) {
    this.owner = owner;
  }
}
