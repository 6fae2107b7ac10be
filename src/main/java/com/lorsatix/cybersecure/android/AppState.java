package com.lorsatix.cybersecure.android;

import app.security.auth.ServerApi;

/**
 * The app's per-session state, held in ServerApi's flags.
 */
public final class AppState {

    /**
     * Ends the session when the app is left from an alert screen: the next start logs in again.
     */
    public static void clear() {
        ServerApi.sessionActive = false;
        ServerApi.authPending = false;
        ServerApi.otpSent = false;
        ServerApi.pinEntered = false;
    }
}
