package app.provision;

/**
 * OK action of the generic error dialog; it calls finish on the result of getActivity().
 */
public final class ExitProvisionRunnable implements Runnable {

    public final ProvisionFragment3 fragment;

    public ExitProvisionRunnable(ProvisionFragment3 fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void run() {
        fragment.getActivity().finish();
    }
}
