/*
 * Timer task that, when it fires, flags the given AppInBackgroundFinder as in the background and
 * records that its background timer has run out.
 */
package com.caldefen.android;

import com.caldefen.android.vguard.AppInBackgroundFinder;

import java.util.TimerTask;

public final class BackgroundCheckTask extends TimerTask {
    private AppInBackgroundFinder finder;

    public BackgroundCheckTask(AppInBackgroundFinder finder) {
        this.finder = finder;
    }

    @Override
    public final void run() {
        // Both flags are set on each run, in this order.
        AppInBackgroundFinder.setInBackground(this.finder, true);
        AppInBackgroundFinder.setBackgroundTimerElapsed(this.finder, true);
    }
}
