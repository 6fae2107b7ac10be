/*
 * Runnable that loads ProvisionFragment2 for the handler's fragment and leaves the submit button
 * state unchanged.
 */
package app.provision;

public final class NavigateRunnable implements Runnable {
    public final OtpSubmitResponseHandler handler;

    public NavigateRunnable(OtpSubmitResponseHandler handler) {
        this.handler = handler;
    }

    @Override
    public final void run() {
        ProvisionFragment.showNextScreen(handler.fragment);
    }
}
