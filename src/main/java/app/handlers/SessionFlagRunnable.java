/*
 * Runnable that stores true under the "cdot" key in the general preferences and then calls
 * LaunchActivity.checkAppVersion.
 */
package app.handlers;

import app.security.storage.GeneralPreferences;

import com.lorsatix.cybersecure.android.LaunchActivity;

public final class SessionFlagRunnable implements Runnable {
    public final LaunchActivity activity;
    public final GeneralPreferences session;

    public SessionFlagRunnable(LaunchActivity launchActivity, GeneralPreferences generalPreferences) {
        this.activity = launchActivity;
        this.session = generalPreferences;
    }

    @Override // java.lang.Runnable
    public final void run() {
        LaunchActivity launchActivity = this.activity;
        GeneralPreferences generalPreferences = this.session;

        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so a read through the same preferences right after already returns true.
        generalPreferences.prefs.edit().putBoolean("cdot", true).apply();
        launchActivity.checkAppVersion();
    }
}
