/*
 * Runnable that uses the response handler's fragment to turn activity navigation back on and then
 * re-enable the fragment's submit button.
 */
package app.security.settings;

public final class EnableAfterUnlockRunnable implements Runnable {
    public final PublicKeyResponseHandler owner;

    public EnableAfterUnlockRunnable(PublicKeyResponseHandler owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        PublicKeyResponseHandler owner = this.owner;
        // Restores default states of components
        owner.fragment.activity.setNavigationEnabled(true);
        owner.fragment.setSubmitEnabled(true);
    }
}
