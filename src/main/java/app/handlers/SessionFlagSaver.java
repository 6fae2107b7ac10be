/*
 * Runnable that only stores true under the "cdot" key. It makes the same write as
 * SessionFlagRunnable, but does not go on to the app version check.
 */
package app.handlers;

import app.security.storage.GeneralPreferences;

public final class SessionFlagSaver implements Runnable {
    public final GeneralPreferences session;

    public SessionFlagSaver(GeneralPreferences generalPreferences) {
        this.session = generalPreferences;
    }

    @Override // java.lang.Runnable
    public final void run() {
        GeneralPreferences generalPreferences = this.session;

        generalPreferences.prefs.edit().putBoolean("cdot", true).apply();
    }
}
