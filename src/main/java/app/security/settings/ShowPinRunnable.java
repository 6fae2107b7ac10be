/*
 * Runnable that re-enables navigation on the change-PIN fragment's activity; it is passed with the
 * enter-PIN error dialog.
 */
package app.security.settings;

public final class ShowPinRunnable implements Runnable {
    public final ChangePinFragment owner;

    @Override
    public final void run() {
        owner.mainActivity.setNavigationEnabled(Boolean.TRUE);
    }

    public ShowPinRunnable(ChangePinFragment owner) {
        this.owner = owner;
    }
}
