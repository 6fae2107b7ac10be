package app.security.settings;

/**
 * Runnable that reaches the activity through the response handler's fragment, re-enables
 * navigation there, and then re-enables that fragment's submit button.
 */
public final class CompleteSetupRunnable implements Runnable {
    public final ChangePasswordResponseHandler owner;

    public CompleteSetupRunnable(ChangePasswordResponseHandler owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        ChangePasswordResponseHandler owner = this.owner;
        // Restores default state of navigation & button
        owner.fragment.activity.setNavigationEnabled(true);
        owner.fragment.setSubmitEnabled(true);
    }
}
