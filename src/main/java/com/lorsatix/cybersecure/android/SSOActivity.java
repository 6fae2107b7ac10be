/*
 * Completes a single sign-on request by sending the device's one-time code. onCreate reads the
 * reference number, app name and callback link from the launching intent. It sends the reference
 * number with the first generated TOTP as an AM_AUTHENTICATE request. The response handler writes
 * the outcome into the result labels and shows the submit button, whose click goes to
 * WebDeeplinkClickListener with the callback link.
 */
package com.lorsatix.cybersecure.android;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.security.storage.GeneralPreferences;
import app.security.auth.ServerApi;
import app.security.auth.VTapManager;
import app.handlers.WebDeeplinkClickListener;

import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import org.json.JSONException;
import org.json.JSONObject;

public class SSOActivity extends AppCompatActivity {

    /**
     * Makes the button visible as well as setting its enabled state, so every response path that
     * calls it leaves the button on screen whatever it was before.
     */
    public static void setSubmitButtonState(SSOActivity activity, boolean state) {
        Button btnSubmit = activity.findViewById(R.id.btn_submit);
        btnSubmit.setVisibility(View.VISIBLE);
        btnSubmit.setEnabled(state);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sso);

        GeneralPreferences generalPreferences = GeneralPreferences.getInstance(this);
        generalPreferences.showVersion(this);

        final String finalReferenceNo = getIntent().getStringExtra("referenceNo");
        String tempAppName =  getIntent().getStringExtra("appName");
        final String callbackLink = getIntent().getStringExtra("callbackLink");
        final TextView tvResult = findViewById(R.id.lbl_result);
        final TextView tvResultDesc = findViewById(R.id.lbl_result_desc);
        final String appName;

        // The literal text "null" is treated like a missing extra; for example, a caller passing
        // "null" gets the fallback "application's", which is later inserted into
        // auth_successful_msg.
        if (tempAppName == null || tempAppName.isEmpty() || tempAppName.equals("null")) {
            appName = "application's";
        }
        else {
            appName = tempAppName;
        }

        Button btnSubmit = findViewById(R.id.btn_submit);
        // Without a callback link the button is relabelled OK; the listener below still receives
        // the link, even when it is null.
        if (callbackLink == null || callbackLink.isEmpty()) {
            btnSubmit.setText(R.string.ok);
        }

        btnSubmit.setOnClickListener(new WebDeeplinkClickListener(this, callbackLink));

        try {
            final VTapManager vTapManager = VTapManager.getInstance(this.getApplicationContext());

            // Runs before any code is generated; a checked exception here is wrapped by the last
            // catch and rethrown, so onCreate fails instead of showing a result message.
            vTapManager.ensureAuthenticated();

            JSONObject payload = new JSONObject();

            payload.put("referenceNo", finalReferenceNo);
            // Only the first code in the list returned by generateTotp is sent alongside the
            // reference number.
            payload.put("otp", vTapManager.generateTotp().get(0));

            final String finalAppName = appName;
            ServerApi.instance.sendRequest(this, ServerApi.RequestType.AM_AUTHENTICATE, payload, new JsonHttpResponseHandler() {

                // Shared by both onFailure overloads and by a success response that has neither a
                // SUCCESS status nor an errorMessage field; it looks the labels up again rather
                // than using the captured ones.
                public final void showFailure() {
                    TextView tvResult = findViewById(R.id.lbl_result);
                    TextView tvResultDesc = findViewById(R.id.lbl_result_desc);
                    tvResult.setText(R.string.authentication_failed);
                    tvResultDesc.setText(R.string.error_occurred);
                    tvResultDesc.setVisibility(View.VISIBLE);
                    setSubmitButtonState(SSOActivity.this, true);
                }

                @Override
                public void onSuccess(int responseCode, Header[] headers, JSONObject response) {
                    String errorMessage = null;

                    try {
                        // The status is compared case-insensitively, so "success" also counts; any
                        // other status falls through to the errorMessage check.
                        if (response.has("status") && response.getString("status").equalsIgnoreCase("SUCCESS")) {
                            tvResult.setText(R.string.authentication_success);
                            tvResultDesc.setText(getString(R.string.auth_successful_msg, finalAppName));
                            tvResultDesc.setVisibility(View.VISIBLE);
                            setSubmitButtonState(SSOActivity.this, true);
                        }
                        else if (response.has("errorMessage")) {
                            // The server's text is shown as-is in place of the generic error
                            // string.
                            errorMessage = response.getString("errorMessage");
                            TextView tvResult = findViewById(R.id.lbl_result);
                            TextView tvResultDesc = findViewById(R.id.lbl_result_desc);
                            tvResult.setText(R.string.authentication_failed);
                            tvResultDesc.setText(errorMessage);
                            tvResultDesc.setVisibility(View.VISIBLE);
                            setSubmitButtonState(SSOActivity.this, true);
                        }
                        else {
                            showFailure();
                        }
                    } catch (JSONException e) {
                        // A field that cannot be read surfaces as an unchecked exception from the
                        // callback instead of a failure message.
                        throw new RuntimeException(e);
                    }
                }

                // This overload receives a non-JSON error body and the next one a JSON body; both
                // log the status code and show the generic failure.
                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    Log.e("SSOActivity", "Response: " + statusCode + " - " + responseString);
                    showFailure();
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    Log.e("SSOActivity", "Response: " + statusCode);
                    showFailure();
                }
            });
        } catch (RuntimeException e) {
            // Runtime exceptions pass through unchanged so they are not wrapped a second time.
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

    }
}
