package com.caldefen.android.vguard;

/**
 * Token an activity hands to VGuard.onResume/onPause; it ties the calls to one VGuard.
 */
public class ActivityLifecycleHook {
    public final VGuard vGuard;

    public ActivityLifecycleHook(VGuard vGuard) {
        this.vGuard = vGuard;
    }
}
