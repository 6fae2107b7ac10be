/*
 * Shared token callback that ignores the result, for callers that fetch a token and need no
 * follow-up.
 */
package app.otp;

import app.security.auth.TokenCallback;

public final class NoOpCallback implements TokenCallback {
    public static final NoOpCallback INSTANCE = new NoOpCallback();

    @Override
    public final void onResult(String fcmToken) {
    }
}
