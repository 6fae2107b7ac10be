/*
 * Runnable that only calls setNavigationEnabled(true) on the owning ChangePinFragment's main
 * activity when it runs.
 */
package app.security.settings;

public final class DismissLoaderRunnable implements Runnable {
    public final ChangePinFragment owner;

    public DismissLoaderRunnable(ChangePinFragment owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.mainActivity.setNavigationEnabled(true);
    }
}
