/*
 * Runnable that finishes the activity hosting the given ProvisionFragment3; the fragment must
 * still be attached when it runs.
 */
package app.provision;

public final class FinishActivityRunnable implements Runnable {
    public final ProvisionFragment3 fragment;

    public FinishActivityRunnable(ProvisionFragment3 fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void run() {
        fragment.getActivity().finish();
    }
}
