/*
 * Receives the Firebase token that AboutFragment fetches when no push type is stored. It shows the
 * token under an "FCM Token" label, or falls back to an HMS fetch through the same TokenFetcher
 * when nothing comes back.
 */
package app.security.settings;

import app.security.auth.TokenCallback;
import app.security.auth.TokenFetcher;

public final class FcmTokenCallback implements TokenCallback {
    public final AboutFragment fragment;
    public final String token;
    public final TokenFetcher tokenRegistrar;


    public FcmTokenCallback(AboutFragment fragment, String token, TokenFetcher tokenRegistrar) {
        this.fragment = fragment;
        this.token = token;
        this.tokenRegistrar = tokenRegistrar;
    }

    @Override
    public void onResult(String result) {
        final AboutFragment fragment = this.fragment;
        final String token = this.token;
        final TokenFetcher tokenRegistrar = this.tokenRegistrar;
        // Null and empty results both fall back to HMS, which passes the stored token on.
        if (result == null || result.isEmpty()) {
            tokenRegistrar.fetchTokenAsync(new HmsTokenCallback(fragment, token));
        } else {
            fragment.fcmHmsLabel.setText("FCM Token");
            fragment.fcmHmsText.setText(result);
            // The copy listener gets the constructor token, the one read from preferences, while
            // the label shows the fetched result.
            fragment.fcmHmsText.setOnClickListener(new CopyFcmTokenListener(fragment, token));
        }
    }
}
