/*
 * Runnable that turns navigation back on for the change-PIN fragment's activity; it is passed to
 * the dialog shown after the biometric setting is disabled.
 */
package app.security.settings;

public final class ShowBiometricRunnable implements Runnable {
    public final ChangePinFragment owner;

    @Override
    public final void run() {
        owner.mainActivity.setNavigationEnabled(Boolean.TRUE);
    }

    public ShowBiometricRunnable(ChangePinFragment owner) {
        this.owner = owner;
    }
}
