/*
 * Dialog follow-up for ResetPasswordFragment that turns activity navigation back on, then the
 * submit button.
 */
package app.security.settings;

public final class ReenableSubmitRunnable implements Runnable {
    public final ResetPasswordFragment passwordFragment;


    public ReenableSubmitRunnable(ResetPasswordFragment passwordFragment) {
        this.passwordFragment = passwordFragment;
    }

    @Override
    public void run() {
        final ResetPasswordFragment fragment = this.passwordFragment;
        fragment.activity.setNavigationEnabled(true);
        fragment.setSubmitEnabled(true);
    }
}
