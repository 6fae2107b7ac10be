/*
 * Runnable that turns navigation back on for the owning fragment's main activity, and does nothing
 * else.
 */
package app.security.settings;

public final class ClearPendingRunnable implements Runnable {
    public final ChangePinFragment owner;

    public ClearPendingRunnable(ChangePinFragment owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.mainActivity.setNavigationEnabled(true);
    }
}
