/*
 * Runnable that moves the handler's fragment on to ProvisionFragment2 and then calls restoreSubmit
 * to enable its submit button again.
 */
package app.provision;

public final class NavigateAndRestoreRunnable implements Runnable {
    public final OtpSubmitResponseHandler handler;

    public NavigateAndRestoreRunnable(OtpSubmitResponseHandler handler) {
        this.handler = handler;
    }

    @Override
    public final void run() {
        ProvisionFragment.showNextScreen(handler.fragment);
        handler.restoreSubmit();
    }
}
