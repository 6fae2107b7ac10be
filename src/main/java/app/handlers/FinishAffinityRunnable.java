/*
 * Runnable that, when run, calls finishAffinity on the LaunchActivity reached through a
 * LaunchActivity.Redirect, closing that activity together with the activities below it in its task
 * that share its affinity.
 */
package app.handlers;

import com.lorsatix.cybersecure.android.LaunchActivity;

public final class FinishAffinityRunnable implements Runnable {
    public final LaunchActivity.Redirect outer;

    public FinishAffinityRunnable(LaunchActivity.Redirect redirect) {
        this.outer = redirect;
    }

    @Override // java.lang.Runnable
    public final void run() {
        this.outer.launchActivity.finishAffinity();
    }
}
