/*
 * Reacts to the push provider toggle. When checked it fetches a token with fetchTokenAsync and
 * HmsPushCallback; when unchecked it fetches a Firebase token with FcmPushCallback.
 */
package app.security.settings;

import android.view.View;
import android.widget.CompoundButton;

public class PushToggleListener implements CompoundButton.OnCheckedChangeListener {
    public final ChangePushProviderFragment fragment;

    public PushToggleListener(ChangePushProviderFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isEnabled) {
        // The spinner is shown and the toggle disabled before either fetch, so the toggle cannot
        // be flipped again while a token is pending.
        fragment.progressBar.setVisibility(View.VISIBLE);
        if (isEnabled) {
            fragment.pushToggle.setEnabled(false);
            fragment.pushManager.fetchTokenAsync(new HmsPushCallback(this));
        } else {
            fragment.pushToggle.setEnabled(false);
            fragment.pushManager.fetchFirebaseToken(new FcmPushCallback(this));
        }
    }
}
