/*
 * Runnable that re-enables the submit button of the ProvisionFragment2 reached through its owner's
 * fragment field.
 */
package app.provision;

public final class EnableResendRunnable implements Runnable {
    public final PublicKeyResponseHandler2 owner;

    public EnableResendRunnable(PublicKeyResponseHandler2 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        ProvisionFragment2 fragment = owner.fragment;
        fragment.setSubmitEnabled(true);
    }
}
