/*
 * Handles the server's reply to the OTP login submission. On an explicit success it stores the
 * returned Authorization header, requests a fresh public key, and moves to PIN setup or to
 * ProvisionFragment3. Every other outcome shows an error dialog that is given a runnable to load
 * ProvisionFragment2, and submit is re-enabled.
 */
package app.provision;

import app.security.auth.ServerApi;
import app.security.storage.AuthPreferences;

import com.lorsatix.cybersecure.android.R;
import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import lombok.SneakyThrows;

import org.json.JSONObject;

public class OtpSubmitResponseHandler extends JsonHttpResponseHandler {
    public final ProvisionFragment fragment;

    public OtpSubmitResponseHandler(ProvisionFragment fragment) {
        this.fragment = fragment;
    }

    /**
     * Counterpart to the setSubmitEnabled(false) done before the request; it also hides the
     * progress bar.
     */
    public final void restoreSubmit() {
        this.fragment.setSubmitEnabled(true);
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
        fragment.alertHelper.showOkDialog(fragment.getActivity(), fragment.getString(R.string.error), fragment.getString(R.string.alert_server_down_msg), Boolean.FALSE, new NavigateAndRestoreRunnable(this));
    }

    @Override
    @SneakyThrows
    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
        // Only an explicit SUCCESS status, in any case, counts as success. Otherwise errorMessage
        // is shown, or a generic message when it is absent.
        if (response.has("status") && response.getString("status").equalsIgnoreCase("SUCCESS")) {
            // Only the first header named exactly "Authorization", compared case-sensitively, is
            // used; the loop breaks after it.
            for (Header header : headers) {
                String headerName = header.getName();
                String headerValue = header.getValue();
                if (headerName.equals("Authorization")) {
                    AuthPreferences preferences = AuthPreferences.getInstance(this.fragment.getContext());
                    // The token is saved under "token" in preferences and also added as a default
                    // header on the shared HTTP client, so later requests carry it.
                    preferences.prefs.edit().putString("token", headerValue).apply();
                    ServerApi.instance.httpClient.addHeader(headerName, headerValue);
                    break;
                }
            }

            // resend is false, so the public key handler only parses the new challenge and
            // requests no OTP.
            ServerApi.instance.sendRequest(ServerApi.RequestType.GET_PUBLIC_KEY, null,
                    new PublicKeyResponseHandler(fragment, false));
            // The next fragment loads at once without waiting for the public key reply; a null PIN
            // sends the user to PIN setup first.
            if (AuthPreferences.getInstance(fragment.getContext()).getPin() == null) {
                fragment.activity.loadFragment(new PinFragment());
            } else {
                fragment.activity.loadFragment(new ProvisionFragment3());
            }
            return;
        }

        this.fragment.alertHelper.showOkDialog(
                fragment.getActivity(),
                this.fragment.getString(R.string.error),
                response.optString("errorMessage", this.fragment.getString(R.string.alert_server_down_msg)),
                Boolean.FALSE,
                new NavigateAndRefreshRunnable(this)
        );
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
        fragment.alertHelper.showOkDialog(fragment.getActivity(), this.fragment.getString(R.string.error), this.fragment.getString(R.string.alert_server_down_msg), Boolean.FALSE, new NavigateRunnable(this));
        // Unlike the JSON failure path, submit is re-enabled here immediately rather than inside
        // the dialog runnable.
        restoreSubmit();
    }
}
