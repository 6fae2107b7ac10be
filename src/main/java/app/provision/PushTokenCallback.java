/*
 * Token callback that hands a received FCM token to ProvisionFragment3.registerPushToken, tagged
 * with the FCM push service type.
 */
package app.provision;

import app.security.auth.TokenCallback;

import com.caldefen.android.vtap.PNSType;

public final class PushTokenCallback implements TokenCallback {
    public final ProvisionFragment3 fragment;

    public PushTokenCallback(ProvisionFragment3 fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onResult(String fcmToken) {
        fragment.registerPushToken(fcmToken, PNSType.FCM);
    }
}
