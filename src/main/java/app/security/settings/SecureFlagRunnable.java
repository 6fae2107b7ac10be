package app.security.settings;

/**
 * Runnable that only turns navigation back on for the owning ChangePinFragment's main activity.
 */
public final class SecureFlagRunnable implements Runnable {
    public final ChangePinFragment owner;

    public SecureFlagRunnable(ChangePinFragment owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.mainActivity.setNavigationEnabled(true);
    }
}
