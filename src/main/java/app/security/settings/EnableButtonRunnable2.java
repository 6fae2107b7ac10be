package app.security.settings;

import android.widget.Button;

/**
 * Runnable that re-enables the stored button and then turns navigation back on for the settings
 * fragment's activity, both on one call.
 */
public final class EnableButtonRunnable2 implements Runnable {
    public final SettingsFragment owner;
    public final Button button;

    public EnableButtonRunnable2(SettingsFragment owner, Button button) {
        this.owner = owner;
        this.button = button;
    }

    @Override
    public final void run() {
        button.setEnabled(true);
        owner.activity.setNavigationEnabled(true);
    }
}
