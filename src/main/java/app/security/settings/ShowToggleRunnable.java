/*
 * Runnable that re-enables navigation on the change-PIN fragment's activity; it is passed with the
 * PINs-do-not-match error dialog.
 */
package app.security.settings;

public final class ShowToggleRunnable implements Runnable {
    public final ChangePinFragment owner;

    @Override
    public final void run() {
        owner.mainActivity.setNavigationEnabled(Boolean.TRUE);
    }

    public ShowToggleRunnable(ChangePinFragment owner) {
        this.owner = owner;
    }
}
