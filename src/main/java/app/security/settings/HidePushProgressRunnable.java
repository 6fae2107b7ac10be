package app.security.settings;

import android.view.View;

/**
 * Runnable that ends a push-toggle wait on the fragment: the toggle becomes clickable again, the
 * progress bar is removed from layout with GONE, and activity navigation is restored.
 */
public final class HidePushProgressRunnable implements Runnable {
    public final ChangePushProviderFragment owner;

    public HidePushProgressRunnable(ChangePushProviderFragment owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        // Hide progress bar on push toggle
        ChangePushProviderFragment owner = this.owner;
        owner.pushToggle.setEnabled(true);
        owner.progressBar.setVisibility(View.GONE);
        owner.activity.setNavigationEnabled(true);
    }
}
