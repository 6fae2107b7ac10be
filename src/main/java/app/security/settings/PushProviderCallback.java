/*
 * Token callback that holds an expected string and compares it with the received value using
 * equals.
 */
package app.security.settings;

import app.security.auth.TokenCallback;

public final class PushProviderCallback implements TokenCallback {
    public final String expected;

    public PushProviderCallback(String expected) {
        this.expected = expected;
    }

    @Override
    public final void onResult(String it) {
        String expected = this.expected;
        expected.equals(it);
    }
}
