package app.security.settings;

/**
 * Runnable that only re-enables navigation on the owning ChangePinFragment's main activity.
 */
public final class RefreshStateRunnable implements Runnable {
    public final ChangePinFragment owner;

    public RefreshStateRunnable(ChangePinFragment owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.mainActivity.setNavigationEnabled(true);
    }
}
