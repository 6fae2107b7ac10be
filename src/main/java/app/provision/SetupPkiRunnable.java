/*
 * Runnable that onViewCreated posts with a 250 ms delay to resume provisioning at
 * ProvisionFragment3.setupPki.
 */
package app.provision;

public final class SetupPkiRunnable implements Runnable {
    public final ProvisionFragment3 fragment;

    public SetupPkiRunnable(ProvisionFragment3 fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void run() {
        fragment.setupPki();
    }
}
