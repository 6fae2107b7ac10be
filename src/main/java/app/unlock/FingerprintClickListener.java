/*
 * On click, reruns the fragment's biometric authentication with the PIN captured when the listener
 * was built.
 */
package app.unlock;

import android.view.View;

public final class FingerprintClickListener implements View.OnClickListener {

    public final UnlockFragment fragment;
    public final String pin;

    public FingerprintClickListener(UnlockFragment fragment, String pin) {
        this.fragment = fragment;
        this.pin = pin;
    }

    @Override
    public void onClick(View v) {
        fragment.authenticate(pin);
    }
}
