/*
 * Runnable that loads the next provisioning screen and then re-enables the submit button through
 * the handler's restoreSubmit.
 */
package app.provision;

public final class NavigateAndRefreshRunnable implements Runnable {
    public final OtpSubmitResponseHandler handler;

    public NavigateAndRefreshRunnable(OtpSubmitResponseHandler handler) {
        this.handler = handler;
    }

    @Override
    public final void run() {
        ProvisionFragment.showNextScreen(handler.fragment);
        handler.restoreSubmit();
    }
}
