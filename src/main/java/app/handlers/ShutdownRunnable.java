/*
 * Runnable that shuts down through LaunchActivity.Shutdown. It calls onDestroy on the activity's
 * vTap object, then calls finishAffinity on the activity.
 */
package app.handlers;

import com.lorsatix.cybersecure.android.LaunchActivity;

public final class ShutdownRunnable implements Runnable {
    public final LaunchActivity.Shutdown outer;

    public ShutdownRunnable(LaunchActivity.Shutdown shutdown) {
        this.outer = shutdown;
    }

    @Override // java.lang.Runnable
    public final void run() {
        LaunchActivity.Shutdown shutdown = this.outer;
        // vTap is torn down before finishAffinity, while the activity still exists.
        shutdown.launchActivity.vTap.onDestroy();
        shutdown.launchActivity.finishAffinity();
    }
}
