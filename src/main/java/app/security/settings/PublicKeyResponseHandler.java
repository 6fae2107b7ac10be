/*
 * Receives the public-key reply requested by PasswordSubmitListener and passes its base64PublicKey
 * and random values to ResetPasswordFragment.changePassword, which carries on the password change.
 * Both failure callbacks show the same server-down dialog, with EnableAfterUnlockRunnable as the
 * follow-up.
 */
package app.security.settings;

import com.lorsatix.cybersecure.android.R;
import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import org.json.JSONObject;

public class PublicKeyResponseHandler extends JsonHttpResponseHandler {
    public final ResetPasswordFragment fragment;

    public PublicKeyResponseHandler(ResetPasswordFragment fragment) {
        super();
        this.fragment = fragment;
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
        this.showServerError();
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, JSONObject respObject) {
        try {
            // Both keys are required; if either is missing, getString throws JSONException, which
            // is rethrown unchecked, and changePassword is never called.
            String base64PublicKey = respObject.getString("base64PublicKey");
            String random = respObject.getString("random");
            ResetPasswordFragment.changePassword(fragment, base64PublicKey, random);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
        this.showServerError();
    }

    public final void showServerError() {
        final ResetPasswordFragment fragment = this.fragment;
        fragment.store.showOkDialog(fragment.activity, fragment.getString(R.string.error), fragment.getString(R.string.alert_server_down_msg), true, new EnableAfterUnlockRunnable(this));
    }

    // Rethrows any throwable, checked or not, without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
