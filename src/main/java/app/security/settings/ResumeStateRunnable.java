package app.security.settings;

/**
 * Runnable that does a single thing: it calls setNavigationEnabled(true) on the owning fragment's
 * main activity.
 */
public final class ResumeStateRunnable implements Runnable {
    public final ChangePinFragment owner;

    public ResumeStateRunnable(ChangePinFragment owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.mainActivity.setNavigationEnabled(true);
    }
}
