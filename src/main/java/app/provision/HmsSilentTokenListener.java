/*
 * Receives an HMS push token and registers it through ProvisionFragment3.registerPushToken as
 * PNSType.HMS. It ignores the boolean result, so it ends the FCM-first chain with no further
 * fallback.
 */
package app.provision;

import com.caldefen.android.vtap.PNSType;

import java.util.Objects;

import app.security.auth.TokenCallback;

public final class HmsSilentTokenListener implements TokenCallback {
    public final ProvisionFragment3 fragment;

    public HmsSilentTokenListener(ProvisionFragment3 fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onResult(String pushToken) {
        ProvisionFragment3 fragment = this.fragment;
        Objects.requireNonNull(fragment);
        fragment.registerPushToken(pushToken, PNSType.HMS);
    }
}
