package app.security.settings;

/**
 * Only re-enables the activity's navigation.
 */
public final class DismissLoaderRunnable implements Runnable {
    public final ChangePinFragment owner;

    public DismissLoaderRunnable(ChangePinFragment owner0) {
        owner = owner0;
    }

    @Override
    public final void run() {
        owner.mainActivity.setNavigationEnabled(true);
    }
}
