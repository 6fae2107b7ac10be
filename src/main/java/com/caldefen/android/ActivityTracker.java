/*
 * Feeds a CrashHandler with activity lifecycle events. Each created activity is passed on as a
 * weak reference, and start and stop callbacks move a counter whose result sets the handler's
 * background flag. The remaining callbacks do nothing, and text comes from a private byte table
 * through decodeString.
 */
package com.caldefen.android;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Locale;

public final class ActivityTracker implements Application.ActivityLifecycleCallbacks {
    private CrashHandler crashHandler;
    private SimpleDateFormat dateFormat;
    private int  activityCount;
    public ActivityTracker(CrashHandler crashHandler) {
        this.crashHandler = crashHandler;
        // The pattern is decoded once at construction, and Locale.US keeps formatted output
        // independent of the device locale.
        dateFormat = new SimpleDateFormat(decodeString(encodedStrings[42] - 1, encodedStrings[25] - 1, encodedStrings[41]), Locale.US);
        activityCount = 0;
    }
    @Override
    public final void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public final void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // A weak reference lets a finished activity be collected even though the handler still
        // points at it.
        CrashHandler.setActivityRef(crashHandler, new WeakReference(activity));
    }

    @Override
    public final void onActivityDestroyed(Activity activity) {
    }

    @Override
    public final void onActivityPaused(Activity activity) {
    }

    @Override
    public final void onActivityResumed(Activity activity) {
    }

    @Override
    public final void onActivityStarted(Activity activity) {
        // The counter is incremented before the comparison, so going from 0 to 1 passes false;
        // true is passed only when the count lands on zero.
        CrashHandler.setInBackground(crashHandler, ++activityCount == 0);
    }

    @Override
    public final void onActivityStopped(Activity activity) {
        // The counter is decremented first, so when the last started activity stops, 1 becomes 0
        // and the handler is told the app is in the background.
        CrashHandler.setInBackground(crashHandler, --activityCount == 0);
    }

    /**
     * Argument two sets the table start (88 minus it), argument three the length (27 minus it) and
     * argument one the first byte (twice it plus 85). Each next byte is the previous one minus the
     * table byte and 9. String(bytes, 0) maps every byte to one char in 0..255.
     */
    private static String decodeString(final int _k1, final int _k2, final int _k3) {
        final byte[] b = encodedStrings;
        int k1 = 88 - _k2;
        int k2 = 27 - _k3;
        int k3 = 2*_k1 + 85;
        final var result = new byte[k2];
        k2--;
        for (int i = 0;;i++) {
            result[i] = (byte)k3;
            if (i == k2) {
                return new String(result,0).intern();
            }
            k3 = k3 - b[k1] - 9;
            k1++;
        }
    }

    private static final byte[] encodedStrings = {80, 126, 61, -49, -8, 36, -43, -26, 2, -22, 4, -20, -14, 30, -28, -23, -11, -1, -1, -8, 9, -11, -12, -34, -22, 1, -17, -2, -22, -8, 36, -43, -26, 2, -22, 4, -20, -14, 29, -23, -30, 8, 19, -46, -14, -10, 10, -22, 2, -11, 9, -42, 10, -28, 6, -8, 36, -43, -26, 2, -22, 4, -20, -14, 44, -42, -23, -10, -7, -6, -19, 11, -8, -8, 36, -43, -26, 2, -22, 4, -20, -14, 32, -26, -29, -7, 5, -8, -9, -9, -9, 67, -41, -9, 23, -64, -9, 59, -49, -9, 5, -60, -9, 42, -66, -9};
}
