package app.security.settings;

/**
 * Only re-enables navigation; nothing else on the PIN fragment changes.
 */
public final class RefreshStateRunnable implements Runnable {
    public final ChangePinFragment owner;

    public RefreshStateRunnable(ChangePinFragment owner0) {
        owner = owner0;
    }

    @Override
    public final void run() {
        owner.mainActivity.setNavigationEnabled(true);
    }
}
