/*
 * Receives the HMS push token when pushOrder tries HMS first and registers it through
 * ProvisionFragment3.registerPushToken. When that returns false, it asks the fragment's
 * TokenFetcher for a Firebase token and hands the result to PushTokenCallback.
 */
package app.provision;

import com.caldefen.android.vtap.PNSType;

import java.util.Objects;

import app.security.auth.TokenCallback;

public final class HmsTokenListener implements TokenCallback {
    public final ProvisionFragment3 fragment;

    public HmsTokenListener(ProvisionFragment3 fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onResult(String pushToken) {
        ProvisionFragment3 fragment = this.fragment;
        Objects.requireNonNull(fragment);
        if (!fragment.registerPushToken(pushToken, PNSType.HMS)) {
            fragment.pushRegistrar.fetchFirebaseToken(new PushTokenCallback(fragment));
        }
    }
}
