package app.security.settings;

/**
 * Restores the reset-password screen: the submit button first, then navigation.
 */
public final class ReenableRunnable implements Runnable {
    public final ResetPasswordFragment owner;

    public ReenableRunnable(ResetPasswordFragment owner0) {
        owner = owner0;
    }

    @Override
    public final void run() {
        ResetPasswordFragment owner0 = this.owner;
        owner0.setSubmitEnabled(true);
        owner0.activity.setNavigationEnabled(true);
    }
}
