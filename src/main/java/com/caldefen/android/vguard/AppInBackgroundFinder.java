package com.caldefen.android.vguard;

import com.caldefen.android.BackgroundCheckTask;

import java.util.Timer;

/**
 * Tells whether the app went to the background: a pause starts a short timer (BackgroundCheckTask),
 * a resume within it cancels it.
 */
public class AppInBackgroundFinder {
    private static final long TRANSITION_MS = 2000;
    private static AppInBackgroundFinder instance;

    private Timer timer;
    private boolean inBackground;
    private boolean backgroundTimerElapsed;

    public static synchronized AppInBackgroundFinder getInstance() {
        if (instance == null) {
            instance = new AppInBackgroundFinder();
        }
        return instance;
    }

    public boolean wasInBackground() {
        return inBackground;
    }

    public synchronized void startTransitionTimer() {
        stopTimer();
        timer = new Timer();
        timer.schedule(new BackgroundCheckTask(this), TRANSITION_MS);
    }

    /** Cancels a pending timer; returns whether the app had been in the background. */
    public synchronized boolean stopTransitionTimer() {
        stopTimer();
        boolean was = inBackground && backgroundTimerElapsed;
        inBackground = false;
        backgroundTimerElapsed = false;
        return was;
    }

    private void stopTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    public static void setInBackground(AppInBackgroundFinder finder, boolean inBackground) {
        finder.inBackground = inBackground;
    }

    public static void setBackgroundTimerElapsed(AppInBackgroundFinder finder, boolean elapsed) {
        finder.backgroundTimerElapsed = elapsed;
    }
}
