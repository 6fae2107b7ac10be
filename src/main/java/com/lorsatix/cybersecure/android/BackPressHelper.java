package com.lorsatix.cybersecure.android;

import android.app.Activity;

/** MainActivity's back press: the fragment on top of the back stack goes back, else the activity closes. */
public final class BackPressHelper {
    private BackPressHelper() {
    }

    public static void handle(Activity activity) {
        if (!activity.getFragmentManager().popBackStackImmediate()) {
            activity.finish();
        }
    }
}
