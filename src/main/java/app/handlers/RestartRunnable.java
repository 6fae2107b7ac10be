/*
 * Runnable that, when run, calls LaunchActivity.checkVGuard on the activity held by its Redirect;
 * unlike the other Redirect runnables, it finishes nothing.
 */
package app.handlers;

import com.lorsatix.cybersecure.android.LaunchActivity;

public final class RestartRunnable implements Runnable {
    public final LaunchActivity.Redirect outer;

    public RestartRunnable(LaunchActivity.Redirect redirect) {
        this.outer = redirect;
    }

    @Override // java.lang.Runnable
    public final void run() {
        LaunchActivity.checkVGuard(this.outer.launchActivity);
    }
}
