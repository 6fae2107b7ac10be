/*
 * Shows one pending identity-provider sign-in request and sends the user's approve or reject
 * decision. onCreate takes referenceNo, appName, message and callbackLink from the intent, then
 * sends IDP_AUTHENTICATE with the reference and the device time zone. A PENDING reply fills the
 * timestamp and app labels and either enables the yes and no buttons or shows the expired view;
 * any other reply or a failure hides the buttons, shows an error and closes the task after five
 * seconds. submitAuthResult sends AM_AUTHENTICATE with the first TOTP code and the decision. A
 * SUCCESS reply opens the callback for an approval or shows the rejected view for a rejection.
 */
package com.lorsatix.cybersecure.android;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.handlers.IdpConfirmListener;
import app.handlers.IdpDismissListener;
import app.handlers.IdpRetryListener;
import app.security.auth.DialogHelper;
import app.security.auth.ServerApi;
import app.security.auth.VTapManager;
import app.security.storage.GeneralPreferences;

import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.util.List;
import java.util.TimeZone;

import lombok.SneakyThrows;

import org.json.JSONObject;

public class IDPActivity extends AppCompatActivity {

    public static final int NO_FLAGS = 0;

    /**
     * Holds this activity so the anonymous response handlers, where this means the handler, can
     * pass it to dialogs and to showExpired.
     */
    public IDPActivity activity;
    /**
     * Bound to the main looper, so the delayed finishAffinity runs on the UI thread.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    public DialogHelper alertHelper = new DialogHelper();

    /**
     * These four defaults are replaced by intent extras in onCreate, and getStringExtra returns
     * null when an extra is absent.
     */
    public String referenceNo = "";
    public String appName = "";
    public String message = "";
    public String callbackLink = "";

    @SneakyThrows
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_idp);

        activity = this;

        GeneralPreferences.getInstance(this);
        GeneralPreferences.showVersion(this);

        referenceNo = getIntent().getStringExtra("referenceNo");
        appName = getIntent().getStringExtra("appName");
        message = getIntent().getStringExtra("message");
        callbackLink = getIntent().getStringExtra("callbackLink");

        // A missing or empty value, or the literal text "null", is replaced by a fallback that
        // reads inside the return_to_app and auth_expired_msg strings.
        if (appName == null || appName.isEmpty() || appName.equals("null")) {
            appName = "application's";
        }

        if (message == null || message.isEmpty() || message.equals("null")) {
            message = getString(R.string.auth_rejected_msg);
        }

        // The default zone ID of the device, in the form Region/City, is sent next to the
        // reference number.
        String zoneId = TimeZone.getDefault().getID();

        JSONObject packet = new JSONObject();
        packet.put("referenceNo", referenceNo);
        packet.put("zoneId", zoneId);

        ServerApi.instance.sendRequest(this, ServerApi.RequestType.IDP_AUTHENTICATE, packet, new JsonHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                handleFailure();
            }

            /**
             * enable the IDP buttons on success.
             * */
            @SneakyThrows
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                // A missing status, or any status other than PENDING, takes the failure path.
                if (response.has("status")) {
                    if (response.getString("status").equalsIgnoreCase("PENDING")) {
                        ProgressBar spinner = findViewById(R.id.pb_spinner);
                        spinner.setVisibility(View.GONE);
                        // getString throws when requestTimestamp is absent; @SneakyThrows lets
                        // that JSONException pass as an unchecked exception.
                        String timestamp = response.getString("requestTimestamp");

                        TextView timestampLabel = findViewById(R.id.lbl_timestamp);
                        timestampLabel.setText(timestamp);

                        TextView youLabel = findViewById(R.id.lbl_you);
                        // The you label shows the same timestamp until a rejected or expired view
                        // replaces its text.
                        youLabel.setText(timestamp);

                        // When the reply has appName it replaces the intent value, with a
                        // different fallback, "App", for empty or "null".
                        if (response.has("appName")) {
                            appName = response.getString("appName");
                            if (appName.isEmpty() || appName.equals("null")) {
                                appName = "App";
                            }
                            TextView app = findViewById(R.id.lbl_app);
                            app.setText(appName);

                            // finally show the app name
                            app.setVisibility(View.VISIBLE);
                        }

                        // Only this branch enables the yes and no buttons; an expired request goes
                        // to the expired view instead.
                        if (response.has("isExpired") && response.getBoolean("isExpired")) {
                            showExpired(activity);
                        } else {
                            setButtonsEnabled(true);
                        }
                    } else {
                        handleFailure();
                    }
                } else {
                    handleFailure();
                }
            }

            /**
             * disable buttons and show error message.
             * */
            void handleFailure() {
                // Used for every failed IDP_AUTHENTICATE reply: it disables and hides both
                // buttons, then shows the error label.
                setButtonsEnabled(false);

                TextView timestampLabel = findViewById(R.id.lbl_timestamp);
                timestampLabel.setText(R.string.push_info_failed);

                Button yesButton;
                Button noButton;

                yesButton = findViewById(R.id.btn_idp_yes);
                noButton = findViewById(R.id.btn_idp_no);

                yesButton.setVisibility(View.GONE);
                noButton.setVisibility(View.GONE);

                TextView error = findViewById(R.id.lbl_error);
                error.setVisibility(View.VISIBLE);

                // After 5 * 1000 ms, which is five seconds, finishAffinity closes this activity
                // and the ones below it in the same task.
                handler.postDelayed(() -> {
                    finishAffinity();
                }, 5 * 1000);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                handleFailure();
            }
        });

        // The click listeners are attached right after the request is sent, before any reply comes
        // back.
        Button yesButton = findViewById(R.id.btn_idp_yes);
        yesButton.setOnClickListener(new IdpConfirmListener(this));

        Button noButton = findViewById(R.id.btn_idp_no);
        noButton.setOnClickListener(new IdpDismissListener(this));

    }

    /**
     * Sends the decision as referenceNo, a TOTP code, the current message and isApprove; the
     * outcome is shown by the handler below.
     */
    @SneakyThrows
    public final void submitAuthResult(boolean isApproved) {
        VTapManager vtap = VTapManager.getInstance(this);


        JSONObject packet = new JSONObject();
        packet.put("referenceNo", referenceNo);

        // Only the first generated code is sent, and an empty list would make get(0) throw
        // IndexOutOfBoundsException.
        List<String> otpCodes = vtap.generateTotp();
        String totpCode = otpCodes.get(0);
        packet.put("otp", totpCode);
        // This is the intent message, or the auth_rejected_msg fallback set in onCreate.
        packet.put("message", message);
        packet.put("isApprove", isApproved);

        ServerApi.instance.sendRequest(this, ServerApi.RequestType.AM_AUTHENTICATE, packet, new JsonHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                handleFailure();
            }

            @SneakyThrows
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                // On SUCCESS the gateway's message, when present, replaces the field, and the
                // rejected view shows that text.
                if (response.has("status") && response.getString("status").equalsIgnoreCase("SUCCESS")) {

                    // get the string message from the gateway
                    if (response.has("message")) {
                        message = response.getString("message");
                    }

                    // isApproved is the argument captured from the enclosing call, not a field of
                    // the response.
                    if (isApproved) {
                        openCallbackLink();
                    } else {
                        showReportButton();

                        ImageView img = findViewById(R.id.img_push);
                        img.setImageResource(R.drawable.ic_push_rejected);

                        TextView youLabel = findViewById(R.id.lbl_you);
                        TextView infoLabel = findViewById(R.id.lbl_info);
                        youLabel.setText(R.string.auth_rejected);
                        infoLabel.setText(message);
                    }
                } else if (response.has("errorMessage")) {
                    String error = response.getString("errorMessage");
                    alertHelper.showOkDialog(activity, getString(R.string.error), error, false, null);
                    setButtonsEnabled(true);
                } else {
                    handleFailure();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                handleFailure();
            }

            // Used for network errors and for replies with neither SUCCESS nor errorMessage: it
            // shows a generic dialog, switches to the expired view and enables the buttons.
            void handleFailure() {
                alertHelper.showOkDialog(activity, getString(R.string.error), getString(R.string.alert_acknowledge_failed), false, null);
                // show expired
                showExpired(activity);
                setButtonsEnabled(true);
            }
        });
    }

    public final void openCallbackLink() {
        // A usable link is opened with ACTION_VIEW and the activity stays open; startActivity
        // throws ActivityNotFoundException when nothing can handle the URI.
        if (callbackLink != null && !callbackLink.isEmpty() && !callbackLink.equals("null")) {
            //making a call back to the callback URL
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(callbackLink));
            startActivity(i);
        } else {
            // With no link, an app name that contains the fixed text opens that app's URI scheme;
            // in every case of this branch the task is then finished.
            if (appName.toLowerCase().contains("saba")) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse("sabacloud://"));
                startActivity(i);
            }
            this.finishAffinity();
        }
    }

    /**
     * Applies the same enabled state to both decision buttons.
     */
    public final void setButtonsEnabled(boolean value) {
        Button yesButton;
        Button noButton;

        yesButton = findViewById(R.id.btn_idp_yes);
        noButton = findViewById(R.id.btn_idp_no);

        yesButton.setEnabled(value);
        noButton.setEnabled(value);
    }

    /**
     * Replaces the decision layout with a single button reading return_to_app with appName, whose
     * clicks go to IdpRetryListener.
     */
    public final void showReportButton() {
        TextView appLabel;
        TextView timestampLabel;
        TextView requestSafeLabel;

        appLabel = findViewById(R.id.lbl_app);
        timestampLabel = findViewById(R.id.lbl_timestamp);
        requestSafeLabel = findViewById(R.id.lbl_request_safe);

        Button yesButton;
        Button noButton;
        Button report;

        yesButton = findViewById(R.id.btn_idp_yes);
        noButton = findViewById(R.id.btn_idp_no);
        requestSafeLabel.setVisibility(View.GONE);

        yesButton.setVisibility(View.GONE);
        noButton.setVisibility(View.GONE);

        // INVISIBLE keeps the app label's space in the layout, while the other hidden views use
        // GONE and take no space.
        appLabel.setVisibility(View.INVISIBLE);
        timestampLabel.setVisibility(View.GONE);

        report = findViewById(R.id.btn_report);
        report.setText(getString(R.string.return_to_app, this.appName));

        // remove text-style settings
        report.setTransformationMethod(null);
        report.setOnClickListener(new IdpRetryListener(this));
        report.setVisibility(View.VISIBLE);
    }

    /**
     * Static so the anonymous handlers can call it with the stored activity; it builds on
     * showReportButton, then sets the expired image and texts.
     */
    public static void showExpired(IDPActivity activity) {
        activity.showReportButton();

        ImageView img = activity.findViewById(R.id.img_push);
        img.setImageResource(R.drawable.ic_push_expired);

        TextView youLabel = activity.findViewById(R.id.lbl_you);
        TextView infoLabel = activity.findViewById(R.id.lbl_info);
        youLabel.setText(R.string.auth_expired);
        infoLabel.setText(activity.getString(R.string.auth_expired_msg, activity.appName));

    }


}
