/*
 * Ties a VTap instance and the notification polling service to activity lifecycle events, and
 * resets the static sign-in flags on ServerApi. On resume it resumes VTap and, when serviceEnabled
 * is true, starts NotificationPollingService with a flag saying whether an activity was paused
 * since the last start. On pause it records that pause, clears the ServerApi flags, stops the
 * service and pauses VTap. On destroy it destroys VTap and clears the same flags.
 */
package com.lorsatix.cybersecure.android;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import app.security.auth.ServerApi;
import app.security.auth.VTapManager;

import com.lorsatix.cybersecure.android.services.NotificationPollingService;

public class CyberSecure extends Application implements Application.ActivityLifecycleCallbacks {

    /**
     * Read only in onActivityResumed, where it decides whether the polling service is started;
     * nothing in this class assigns it.
     */
    public boolean serviceEnabled;
    /**
     * Set to true on every pause and cleared only after a service start, so it stays true while
     * serviceEnabled is false.
     */
    public boolean wasBackground;

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

    }

    @Override
    public void onActivityStarted(Activity activity) {


    }

    @Override
    public void onActivityResumed(Activity activity) {
        VTapManager.getInstance(this).vtap.onResume();

        if (serviceEnabled) {
            Intent intentService = new Intent(this, NotificationPollingService.class);
            // The extra is filled before the flag is reset, so the service sees the value from the
            // pause that came before.
            intentService.putExtra("wasBackground", wasBackground);
            startService(intentService);
            wasBackground = false;
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        wasBackground = true;
        // Clearing these on any pause means a sign-in step in progress is lost when any activity
        // leaves the foreground.
        ServerApi.sessionActive = false;
        ServerApi.authPending = false;
        ServerApi.otpSent = false;
        ServerApi.pinEntered = false;

        // Stopping is requested even when serviceEnabled kept the service from being started.
        Intent intentService = new Intent(this, NotificationPollingService.class);
        stopService(intentService);
        VTapManager.getInstance(this).vtap.onPause();
    }

    @Override
    public void onActivityStopped(Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        VTapManager.getInstance(this).vtap.onDestroy();
        // Destroy clears the same four flags as pause, in case the pause reset has been overridden
        // since.
        ServerApi.sessionActive = false;
        ServerApi.authPending = false;
        ServerApi.otpSent = false;
        ServerApi.pinEntered = false;
    }


}
