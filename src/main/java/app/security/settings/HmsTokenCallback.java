/*
 * Shows the HMS fallback result on AboutFragment under an "HMS" label and makes it copyable.
 */
package app.security.settings;

import app.security.auth.TokenCallback;

public final class HmsTokenCallback implements TokenCallback {
    public final AboutFragment fragment;
    public final String token;


    public HmsTokenCallback(AboutFragment fragment, String token) {
        this.fragment = fragment;
        this.token = token;
    }

    @Override
    public void onResult(String result) {
        fragment.fcmHmsLabel.setText("HMS");
        // The result is shown as given, even when null or empty; a tap copies the stored token
        // passed in.
        fragment.fcmHmsText.setText(result);
        fragment.fcmHmsText.setOnClickListener(new CopyHmsTokenListener(fragment, token));
    }
}
