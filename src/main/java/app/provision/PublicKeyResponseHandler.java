package app.provision;

import com.lorsatix.cybersecure.android.R;
import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import lombok.SneakyThrows;

import org.json.JSONObject;

// FETCH PUBLIC KEY RESPONSE HANDLER - STORE THE CHALLENGE AND RESEND THE OTP IF REQUESTED
public class PublicKeyResponseHandler extends JsonHttpResponseHandler {
    public final ProvisionFragment fragment;
    public final boolean resend;

    public PublicKeyResponseHandler(ProvisionFragment fragment, boolean resend) {
        this.fragment = fragment;
        this.resend = resend;
    }

    /**
     * For a resend, the resend button is re-enabled so the user can retry at once. This also
     * cancels the running cooldown.
     */
    public final void showServerError() {
        fragment.alertHelper.showOkDialog(fragment.getActivity(), fragment.getString(R.string.error), fragment.getString(R.string.alert_server_down_msg), Boolean.FALSE, null);

        if (resend) {
            fragment.setResendEnabled(true);
        }
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
        showServerError();
    }

    @Override
    @SneakyThrows
    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
        // A missing status, or any status other than SUCCESS in any case, counts as failure.
        if (!response.has("status") || !response.getString("status").equalsIgnoreCase("SUCCESS")) {
            // Show an error message
            showServerError();
            return;
        }

        // Send the server response to the provision data model
        this.fragment.provisionData.parseChallenge(response);

        // If this request is for resending the OTP, send it now
        if (resend) {
            // Send an OTP resend request to the server.
            fragment.provisionData.requestAuthCode(fragment.getActivity(), new ResendOtpResponseHandler(fragment));
        }
    }

    /**
     * Handles failures whose body is not JSON.
     */
    @Override
    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
        // Show a server error message
        showServerError();
    }
}
