package app.security.settings;

/**
 * Runnable that re-enables the reset fragment's submit button and then turns navigation on its
 * activity back on.
 */
public final class ReenableRunnable implements Runnable {
    public final ResetPasswordFragment owner;

    public ReenableRunnable(ResetPasswordFragment owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        ResetPasswordFragment owner = this.owner;
        owner.setSubmitEnabled(true);
        owner.activity.setNavigationEnabled(true);
    }
}
