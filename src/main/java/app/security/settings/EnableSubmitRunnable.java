/*
 * Dialog follow-up for ResetPasswordFragment that turns activity navigation back on, then the
 * submit button.
 */
package app.security.settings;

public final class EnableSubmitRunnable implements Runnable {
    public final ResetPasswordFragment passwordFragment;


    public EnableSubmitRunnable(ResetPasswordFragment passwordFragment) {
        this.passwordFragment = passwordFragment;
    }

    @Override
    public void run() {
        final ResetPasswordFragment fragment = this.passwordFragment;
        fragment.activity.setNavigationEnabled(true);
        fragment.setSubmitEnabled(true);
    }
}
