/*
 * Handles the reply to an OTP resend request. Any failure or non-SUCCESS status shows a resend
 * error dialog and re-enables the resend button, cutting the cooldown short.
 */
package app.provision;

import android.util.Log;

import com.lorsatix.cybersecure.android.R;
import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import lombok.SneakyThrows;

import org.json.JSONObject;

// RESEND OTP HANDLER - VALIDATE THE RESEND REQUEST FINAL RESULT
public class ResendOtpResponseHandler extends JsonHttpResponseHandler {
    public final ProvisionFragment fragment;

    public ResendOtpResponseHandler(ProvisionFragment fragment) {
        this.fragment = fragment;
    }

    public final void showResendError() {
        fragment.alertHelper.showOkDialog(fragment.getActivity(), fragment.getString(R.string.error), fragment.getString(R.string.alert_error_resend_otp), Boolean.FALSE, null);

        // setResendEnabled(true) also removes the pending countdown tick, so the user can retry at
        // once.
        fragment.setResendEnabled(true);
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
        // The JSON body may be null on failure, so it is logged only when present.
        if (response != null) {
            Log.e("Provision2FA", response.toString());
        }

        showResendError();
    }

    @Override
    @SneakyThrows
    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
        // A SUCCESS status, matched case-insensitively, changes nothing, so the cooldown started
        // by the resend click keeps running.
        if (!response.has("status") || !response.getString("status").equalsIgnoreCase("SUCCESS")) {
            // The OTP resend request failed. Show an error message.
            showResendError();
        }
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
        Log.e("Provision2FA", responseString);

        showResendError();
    }
}
