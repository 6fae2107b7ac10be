/*
 * Receives the FCM push token and passes it to ProvisionFragment3.registerPushToken. If
 * registration returns false, it falls back to an HMS token fetch through the fragment's
 * TokenFetcher, and that result goes to HmsSilentTokenListener.
 */
package app.provision;

import com.caldefen.android.vtap.PNSType;

import java.util.Objects;

import app.security.auth.TokenCallback;

public final class FcmTokenListener implements TokenCallback {
    public final ProvisionFragment3 fragment;

    public FcmTokenListener(ProvisionFragment3 fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onResult(String pushToken) {

        ProvisionFragment3 fragment = this.fragment;
        Objects.requireNonNull(fragment);

        if (!fragment.registerPushToken(pushToken, PNSType.FCM)) {
            fragment.pushRegistrar.fetchTokenAsync(new HmsSilentTokenListener(fragment));
        }
    }
}
