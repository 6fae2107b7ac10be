package app.security.settings;

/**
 * Runnable that goes through the response handler's fragment to turn activity navigation back on,
 * and also re-enables the fragment's submit button.
 */
public final class FinishSetupRunnable implements Runnable {
    public final ChangePasswordResponseHandler owner;

    public FinishSetupRunnable(ChangePasswordResponseHandler owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        ChangePasswordResponseHandler owner = this.owner;
        // Restores default state of navigation
        owner.fragment.activity.setNavigationEnabled(true);
        owner.fragment.setSubmitEnabled(true);
    }
}
