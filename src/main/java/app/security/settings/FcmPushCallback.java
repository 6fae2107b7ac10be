/*
 * Token callback that hands the received string, unchanged and possibly null, together with the
 * FCM type to ChangePushProviderFragment.switchPushProvider for the listener's fragment.
 */
package app.security.settings;

import app.security.auth.TokenCallback;

import com.caldefen.android.vtap.PNSType;

public final class FcmPushCallback implements TokenCallback {
    public final PushToggleListener owner;

    public FcmPushCallback(PushToggleListener owner) {
        this.owner = owner;
    }

    @Override
    public final void onResult(String it) {
        PushToggleListener owner = this.owner;
        ChangePushProviderFragment fragment = owner.fragment;
        ChangePushProviderFragment.switchPushProvider(fragment, it, PNSType.FCM);
    }
}
