/*
 * Shows one incoming push authentication request and lets the user approve or reject it. onCreate
 * cancels notifications, acknowledges the message on a background thread, and may decrypt a
 * payload to obtain dataToBeSigned. It then posts a PUSH_INFO request whose reply fills the labels
 * and the reject-reason lists, and it wires the yes and no buttons. A tap goes through PKI
 * authentication when dataToBeSigned was decrypted, and otherwise sends a TOTP-and-signature
 * approval. Response handlers call the static show methods to turn the screen into a result view.
 * rejectDisplayTexts and rejectCodes, filled by the info reply, are read later by showRejected and
 * ReportButtonListener, and zoneId set in onCreate is reused by every later PUSH_INFO request.
 */
package com.lorsatix.cybersecure.android;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.text.HtmlCompat;

import app.handlers.PushActionHandler;
import app.handlers.PushCheckHandler;
import app.handlers.PushResponseHandler;
import app.security.auth.CallStateListener;
import app.security.auth.DialogHelper;
import app.security.auth.ServerApi;
import app.security.auth.VTapManager;
import app.security.storage.AuthPreferences;
import app.security.storage.GeneralPreferences;
import app.security.auth.KeyStoreSigner;

import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PushActivity extends AppCompatActivity {

    public static final int DEFAULT_STATE = 0;

    /**
     * Fallback shown until the info reply gives a userId; a reply of the text "null" restores this
     * value.
     */
    public String userId = "demoaccount" ;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Inserted into the expired and successful messages; a reply of "null" becomes "application".
     */
    public String appName = "application's";
    /**
     * Read by showResultScreen to decide whether an "AM-" message closes the whole task.
     */
    public boolean fromPolling;
    public NotificationManager notificationManager;
    public DialogHelper helper = new DialogHelper();
    /**
     * Same object as this; passed to MessageAckTask as its activity argument.
     */
    public PushActivity currentActivity;
    /**
     * Set from the device's default time zone only when the request is shown, and sent with each
     * PUSH_INFO request.
     */
    public String zoneId = null;
    public TextView dynamicMsgView;

    /**
     * The parsed rejectReason array; its displayText and code values are copied into the two
     * parallel lists below.
     */
    public JSONArray rejectReasons;

    /**
     * Parallel to rejectCodes: index i of one belongs to index i of the other, which is how
     * ReportButtonListener turns a chosen text into a code.
     */
    public List<String> rejectDisplayTexts = new ArrayList<>();
    public List<String> rejectCodes = new ArrayList<>();
    /**
     * Rebuilt by ReportButtonListener on each click from the two lists.
     */
    public Map<String, String> rejectReasonMap = new HashMap<>();
    public RadioButton selectedOption;
    public RadioGroup radioGroup;
    /**
     * Stored from the info reply; a reply of "null" is turned into Java null.
     */
    public String callbackUrl;

    @SuppressLint("ResourceAsColor")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_push);
        currentActivity = this;
        radioGroup = findViewById(R.id.radioGroup);
        GeneralPreferences.getInstance(this);
        GeneralPreferences.showVersion(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Clears every notification this app has posted, including the one that opened this
        // screen.
        notificationManager.cancelAll();


        final Intent intent = getIntent();
        String messageId = intent.getStringExtra("messageId");
        String pushMsg = intent.getStringExtra("pushMsg");
        String messageType = intent.getStringExtra("messageType");
        String notifyMsgFlag = intent.getStringExtra("notifyMsgFlag");
        String notifyMsg = intent.getStringExtra("notifyMsg");
        String msgFlag = intent.getStringExtra("msgFlag");
        String passType = intent.getStringExtra("passType");
        byte [] notifyMsgBytes = intent.getByteArrayExtra("notifyMsgBytes");
        fromPolling = getIntent().getBooleanExtra("fromPolling", false);

        // set when the message cannot be decrypted; the request is then not shown
        boolean decryptFailed = false;
        // Kept hidden until showRejected offers reasons to choose from.
        radioGroup.setVisibility(View.INVISIBLE);

        // offHook is true when CallStateListener reports an active call, or else when the audio
        // mode is in-call, in-communication or ringtone; it only changes the warning label further
        // down.
        boolean offHook = false;
        if (!CallStateListener.callActive) {
            AudioManager manager = (AudioManager)getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
            @SuppressLint("WrongConstant") int ringMode = manager.getMode();
            offHook = (ringMode == AudioManager.MODE_IN_CALL || ringMode == AudioManager.MODE_IN_COMMUNICATION || ringMode == AudioManager.MODE_RINGTONE);
        } else
            offHook = true;

        // The acknowledgement runs on an AsyncTask thread and does not wait for the decryption or
        // the info request below.
        MessageAckTask task = new MessageAckTask(messageId);
        task.execute(currentActivity);


        String dataToBeSigned = null;

        // Decryption is tried only when both messageId and msgFlag are present; otherwise
        // dataToBeSigned stays null and the buttons send a plain approval.
        if ((messageId != null) && (msgFlag != null)) {
            if (messageType != null) {
                VTapManager vTapManager = VTapManager.getInstance(getApplicationContext());
                // With messageType present, decryption needs notifyMsg plus passType and
                // notifyMsgFlag equal to "1" (case-insensitive); note it is notifyMsgBytes that is
                // decrypted.
                if ((notifyMsg != null) && ("1".equalsIgnoreCase(passType)) && ("1".equalsIgnoreCase(notifyMsgFlag))) {
                    vTapManager.ensureAuthenticated();
                    String decryptedMessage = vTapManager.vtap.vMessageDecrypt(notifyMsgBytes);
                    if (!"41125".equalsIgnoreCase(decryptedMessage)){

                        JSONObject object = null;
                        try {
                            object = new JSONObject(decryptedMessage);
                            // If dataToBeSigned is missing the get throws before pushMsg changes;
                            // if only textToDisplay is missing, dataToBeSigned is already set and
                            // the PKI path is used.
                            dataToBeSigned = object.get("dataToBeSigned").toString();
                            pushMsg = object.get("textToDisplay").toString();

                        } catch (JSONException e1) {
                            // keep whatever was read before the failure
                        }
                    } else {
                        decryptFailed = true;
                    }
                }
            }else {
                // Without messageType the Base64 ciphertext is looked up in
                // ServerApi.pendingMessages by messageId; a missing entry becomes an empty string,
                // which decodes to an empty byte array that is still passed to decryption.
                String encryptedMessage = null;
                if(ServerApi.pendingMessages.get(messageId) != null) {
                    encryptedMessage = ServerApi.pendingMessages.get(messageId);
                }else{
                    encryptedMessage = "";
                }
                if (encryptedMessage != null) {
                    VTapManager vTapManager = VTapManager.getInstance(getApplicationContext());

                    byte[] indata = Base64.decode(encryptedMessage, Base64.DEFAULT);

                    vTapManager.ensureAuthenticated();
                    String decryptedMessage = vTapManager.vtap.vMessageDecrypt(indata);

                    // A decrypted result equal to "41125" sets decryptFailed, and the request is
                    // then never shown.
                    if (!"41125".equalsIgnoreCase(decryptedMessage)){

                        JSONObject object = null;
                        try {
                            object = new JSONObject(decryptedMessage);
                            dataToBeSigned = object.get("dataToBeSigned").toString();
                            pushMsg = object.get("textToDisplay").toString();

                        } catch (JSONException e1) {
                            // keep whatever was read before the failure
                        }
                    } else {
                        decryptFailed = true;
                    }
                }
            }
        }

        // Captured here so the asynchronous reply callback can write the server's pushMessage into
        // it.
        TextView lbl_info = findViewById(R.id.lbl_info);

        ServerApi apiRequester = ServerApi.instance;


        TextView lbl_request_safe = findViewById(R.id.lbl_request_safe);
        // Example: during a phone call offHook is true, so the label turns to the primary colour
        // with the high-risk text.
        if (offHook) {
            lbl_request_safe.setTextColor(getResources().getColor(R.color.colorPrimary));
            lbl_request_safe.setText(R.string.verify_request_high_risk);
        } else {
            lbl_request_safe.setText(R.string.verify_request_safe);
        }

        // When decryption returned the sentinel, no request is sent and no buttons are wired;
        // showErrorAndFinish shows the error and closes after five seconds.
        if (!decryptFailed) {
            zoneId = TimeZone.getDefault().getID();

            JSONObject postParams = new JSONObject();
            try {
                postParams.put("messageId", messageId);
                postParams.put("zoneId", zoneId);
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }

            // The reply arrives later on the callback below; the buttons are wired straight after
            // this call, but only the callback enables them, and only for a request that has not
            // expired.
            apiRequester.sendRequest(PushActivity.this,
                    ServerApi.RequestType.PUSH_INFO, postParams,
                    new JsonHttpResponseHandler() {

                        @Override
                        public void onSuccess(int statusCode, Header[] headers,
                                              JSONObject response) {
                            try {
                                // A missing status key makes getString throw before has() is
                                // reached, which ends in the RuntimeException below.
                                String status = response.getString("status");
                                if (response.has("status")
                                        && status.equalsIgnoreCase("SUCCESS")) {


                                    ProgressBar spinner = findViewById(R.id.pb_spinner);
                                    spinner.setVisibility(View.GONE);

                                    try {
                                        // Reject reasons and dynamicMsg are optional: any
                                        // exception in this block is swallowed, and entries read
                                        // before it stay in the lists.
                                        rejectReasons = response.getJSONArray("rejectReason");
                                        for (int i = 0; i < rejectReasons.length(); i++) {
                                            JSONObject current = rejectReasons.getJSONObject(i);
                                            rejectDisplayTexts.add(current.getString("displayText"));
                                            rejectCodes.add(current.getString("code"));
                                        }
                                        String dynamicString = response.getString("dynamicMsg");

                                        dynamicMsgView = findViewById(R.id.dynamicMsg);
                                        // A JSON null comes back from getString as the text
                                        // "null", so that value keeps the dynamic message hidden.
                                        if (!dynamicString.equals("null")){
                                            dynamicMsgView.setText(dynamicString);
                                            dynamicMsgView.setVisibility(View.VISIBLE);
                                        }

                                        String firstReason = rejectDisplayTexts.get(0);
                                    }catch (Exception e) {
                                        // reject reasons and the dynamic message are optional
                                    }

                                    // The same timestamp goes into both lbl_timestamp and lbl_you;
                                    // showExpired and the other result views later overwrite
                                    // lbl_you.
                                    String timestamp = response.getString("requestTimestamp");
                                    ((TextView) findViewById(R.id.lbl_timestamp)).setText(timestamp);
                                    ((TextView) findViewById(R.id.lbl_you)).setText(timestamp);

                                    String message = response.getString("pushMessage");
                                    lbl_info.setText(message);



                                    if (response.has("appName")) {
                                        appName = response.getString("appName");
                                        if (appName.equals("null")) {
                                            appName = "application";
                                        }
                                        TextView lbl_app = findViewById(R.id.lbl_app);
                                        lbl_app.setText(appName);
                                        lbl_app.setVisibility(View.VISIBLE);
                                    }

                                    if (response.has("callbackUrl")) {
                                            callbackUrl  =  response.getString("callbackUrl");
                                        if (callbackUrl.equals("null")) {
                                            callbackUrl  = null;
                                        }

                                    }

                                    if (response.has("userId")) {
                                        userId = response.getString("userId");
                                        if (userId.equals("null")) {
                                            userId = "demoaccount";
                                        }
                                        TextView lbl_userid = findViewById(R.id.lbl_userid);
                                        lbl_userid.setText(userId);
                                    }
                                    // An expired request jumps straight to the expired view and
                                    // the buttons stay disabled.
                                    if (response.has("isExpired")
                                            && response.getBoolean("isExpired")) {
                                        showExpired(PushActivity.this, messageId);
                                    } else {
                                        setButtonsEnabled(PushActivity.this, true);
                                    }
                                } else {
                                    // Any status other than SUCCESS (case-insensitive) is shown as
                                    // a failure, and the activity then closes after the delay.
                                    showFailure();

                                }
                            } catch (JSONException e) {
                                // A missing required key (status, requestTimestamp or pushMessage)
                                // is rethrown as an unchecked exception rather than
                                // shown through showFailure.
                                throw new RuntimeException(e);
                            }
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers,
                                              String errorResponse, Throwable t) {
                            showFailure();
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers,
                                              Throwable t, JSONObject errorResponse) {

                            showFailure();
                        }

                        // Disables both buttons, shows the failure text in the timestamp label,
                        // then schedules finish through showErrorAndFinish.
                        private void showFailure() {
                            setButtonsEnabled(PushActivity.this, false);

                            TextView lbl_timestamp = findViewById(R.id.lbl_timestamp);
                            lbl_timestamp.setText(R.string.push_info_failed);

                            showErrorAndFinish();
                        }
                    });

            Button btnYes = findViewById(R.id.btn_yes);
            Button btnNo = findViewById(R.id.btn_no);

            // A final copy so the click listeners can capture the decrypted value.
            final String finalDataToBeSigned = dataToBeSigned;

            btnYes.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The buttons are enabled and then both are disabled at once, so they end up
                    // disabled before the request starts and a second tap does nothing.
                    setButtonsEnabled(PushActivity.this, true);
                    btnYes.setEnabled(false);
                    btnNo.setEnabled(false);
                    // Yes passes false as authenticatePki's flag; no passes true; without
                    // dataToBeSigned the approval is sent as true or false instead.
                    if (finalDataToBeSigned != null){
                        authenticatePki(PushActivity.this, false, messageId, finalDataToBeSigned);
                    }else {
                        sendApproval(PushActivity.this, true, messageId);
                    }
                }
            });
            btnNo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setButtonsEnabled(PushActivity.this, true);
                    btnYes.setEnabled(false);
                    btnNo.setEnabled(false);

                    if (finalDataToBeSigned != null){
                        authenticatePki(PushActivity.this, true, messageId, finalDataToBeSigned);
                    }else {
                        sendApproval(PushActivity.this, false, messageId);
                    }


                }
            });

        } else {
            showErrorAndFinish();
        }


    }

    /**
     * Checks the stored PIN with lifetime 0 and a user PIN required, then authenticates messageId
     * over dataToBeSigned. A result of 41102 or 41160 triggers a fresh PUSH_INFO request whose
     * PushActionHandler receives that code; any other code shows the PKI failure view. The raw
     * code is returned to the caller.
     */
    public static int authenticatePki(PushActivity activity, boolean b, String messageId, String dataToBeSigned) {

        VTapManager vMobileManager = VTapManager.getInstance(activity.getApplicationContext());
        AuthPreferences authPreferences = AuthPreferences.getInstance(activity.getApplicationContext());
        String sPin = authPreferences.getPin();

        int lifeTime = 0;
        boolean needsUserPIN = true;
        int checkPIN = vMobileManager.vtap.pkiFunctionCheckPIN( lifeTime, sPin, needsUserPIN);
        // Starting RenewalPKI does not stop this method, so authentication below still runs in the
        // same call.
        if (checkPIN == 41115) {
            activity.startActivity(new Intent(activity.getApplicationContext(), RenewalPKI.class));
        }
        int authResult = vMobileManager.vtap.pkiFunctionAuthenticate(messageId,
                dataToBeSigned, b);
        if (authResult == 41102) {
            JSONObject postParams = new JSONObject();

            try {
                postParams.put("messageId", messageId);
                postParams.put("zoneId", activity.zoneId);
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
            ServerApi.instance.sendRequest(activity, ServerApi.RequestType.PUSH_INFO, postParams, new PushActionHandler(activity, messageId, authResult));

        } else if(authResult == 41160 ){
            JSONObject postParams = new JSONObject();

            try {
                postParams.put("messageId", messageId);
                postParams.put("zoneId", activity.zoneId);
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
            ServerApi.instance.sendRequest(activity, ServerApi.RequestType.PUSH_INFO, postParams, new PushActionHandler(activity, messageId, authResult));

        } else {
            activity.showPkiFailure(messageId);
        }
        return authResult;
    }

    /**
     * Posts the first generated TOTP together with messageId and the approval flag, plus a
     * Signature field, as a PUSH_APPROVAL request; PushResponseHandler receives the same approved
     * value.
     */
    public static void sendApproval(PushActivity activity, final boolean approved, String messageId) {

        VTapManager vTapManager = VTapManager.getInstance(activity);

        String otp = vTapManager.generateTotp().get(0);

        JSONObject postParams = new JSONObject();
        try {
            postParams.put("otp", otp);
            postParams.put("messageId", messageId);
            postParams.put("approval", approved);

            // Three separate signatures joined by commas, in the order otp, messageId, approval
            // text; for example approved=true signs the string "true" as the third part.
            postParams.put("Signature", activity.signData(otp) + "," + activity.signData(messageId) + "," + activity.signData(String.valueOf(approved)));

        } catch (JSONException e) {
            throw new RuntimeException(e);
        }

        ServerApi.instance.sendRequest(activity, ServerApi.RequestType.PUSH_APPROVAL, postParams, new PushResponseHandler(activity, messageId, approved));

    }

    /**
     * Both buttons always change together; the click listeners then disable them individually.
     */
    public static void setButtonsEnabled(PushActivity activity, boolean enabled) {
        Button btnYes = activity.findViewById(R.id.btn_yes);
        Button btnNo = activity.findViewById(R.id.btn_no);
        btnYes.setEnabled(enabled);
        btnNo.setEnabled(enabled);
    }

    /**
     * Re-queries PUSH_INFO so that PushCheckHandler can compare the server state against
     * expectReject; it relies on the zoneId stored by onCreate.
     */
    public static void requestPushInfo(PushActivity activity, final Boolean expectReject,
                                       String messageId) {
        ServerApi apiRequester = ServerApi.instance;
        try {
            JSONObject postParams = new JSONObject();

            postParams.put("messageId", messageId);
            postParams.put("zoneId", activity.zoneId);
            apiRequester
                    .sendRequest(activity, ServerApi.RequestType.PUSH_INFO,
                            postParams,
                            new PushCheckHandler(activity, messageId, expectReject));

        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Result view without reasons: the dynamic message and radio group are hidden, the icon
     * changes, and the expired text is filled with appName.
     */
    public static void showExpired(PushActivity activity, String messageId) {
        // For an "AM-" message not from polling, this call runs finishAffinity and returns, but
        // the view updates below still run.
        activity.showResultScreen(messageId, false);
        activity.dynamicMsgView = activity.findViewById(R.id.dynamicMsg);
        activity.dynamicMsgView.setVisibility(View.GONE);

        ImageView push = activity.findViewById(R.id.img_push);
        push.setImageResource(R.drawable.ic_push_expired);
        activity.radioGroup.setVisibility(View.GONE);

        TextView you = activity.findViewById(R.id.lbl_you);
        TextView msg = activity.findViewById(R.id.lbl_info);
        you.setText(R.string.auth_expired);
        msg.setText(HtmlCompat.fromHtml(activity.getString(R.string.auth_expired_msg, activity.appName), HtmlCompat.FROM_HTML_MODE_LEGACY));
    }

    /**
     * Fills at most two radio options from rejectDisplayTexts. With one text the second option is
     * hidden, with none both are hidden, and texts past the second are never offered.
     * showReasons=true makes the OK button send the chosen reason.
     */
    public static void showRejected(PushActivity activity, String messageId) {
        TextView option1 = activity.findViewById(R.id.option1);
        TextView option2 = activity.findViewById(R.id.option2);
        if (!activity.rejectDisplayTexts.isEmpty()){
            option1.setText(activity.rejectDisplayTexts.get(0));
            if (activity.rejectDisplayTexts.size() > 1) {
                option2.setText(activity.rejectDisplayTexts.get(1));
            } else {
                option2.setVisibility(View.INVISIBLE);
            }
        }else{
            option1.setVisibility(View.INVISIBLE);
            option2.setVisibility(View.INVISIBLE);
        }

        activity.dynamicMsgView = activity.findViewById(R.id.dynamicMsg);
        activity.radioGroup = activity.findViewById(R.id.radioGroup);
        activity.dynamicMsgView.setVisibility(View.INVISIBLE);
        activity.radioGroup.setVisibility(View.VISIBLE);

        activity.showResultScreen(messageId, true);

        ImageView push = activity.findViewById(R.id.img_push);
        push.setImageResource(R.drawable.ic_push_rejected);
        // Drops the cached ciphertext; a later lookup for this id in onCreate would find nothing
        // and fall back to an empty string.
        ServerApi.pendingMessages.remove(messageId);

        TextView you = activity.findViewById(R.id.lbl_you);
        TextView msg = activity.findViewById(R.id.lbl_info);
        you.setText(R.string.auth_rejected);
        msg.setText(HtmlCompat.fromHtml(activity.getString(R.string.auth_rejected_msg), HtmlCompat.FROM_HTML_MODE_LEGACY));
    }

    /**
     * Success view: the radio group is hidden, and the result screen is shown without reasons, so
     * OK just returns to MainActivity.
     */
    public static void showAuthenticated(PushActivity activity, String messageId) {
        activity.radioGroup = activity.findViewById(R.id.radioGroup);
        activity.radioGroup.setVisibility(View.GONE);

        activity.showResultScreen(messageId, false);
        activity.dynamicMsgView = activity.findViewById(R.id.dynamicMsg);
        activity.dynamicMsgView.setVisibility(View.INVISIBLE);
        ImageView push = activity.findViewById(R.id.img_push);
        push.setImageResource(R.drawable.ic_push_authenticated);
        ServerApi.pendingMessages.remove(messageId);

        TextView you = activity.findViewById(R.id.lbl_you);
        TextView msg = activity.findViewById(R.id.lbl_info);
        you.setText(R.string.auth_successful);
        msg.setText(HtmlCompat.fromHtml(activity.getString(R.string.auth_successful_msg, activity.appName), HtmlCompat.FROM_HTML_MODE_LEGACY));
    }

    /**
     * Like showExpired but with the login-failure texts and no appName. It sets visibility on the
     * dynamic message twice with the same value.
     */
    public final void showPkiFailure(String messageId) {
        showResultScreen(messageId, false);
        dynamicMsgView = findViewById(R.id.dynamicMsg);
        dynamicMsgView.setVisibility(View.GONE);
        dynamicMsgView.setVisibility(View.GONE);


        ImageView push = findViewById(R.id.img_push);
        push.setImageResource(R.drawable.ic_push_expired);
        radioGroup.setVisibility(View.GONE);

        TextView you = findViewById(R.id.lbl_you);
        TextView msg = findViewById(R.id.lbl_info);
        you.setText(R.string.auth_login_fail);
        msg.setText(HtmlCompat.fromHtml(getString(R.string.pki_failed_msg_and_login_failed), HtmlCompat.FROM_HTML_MODE_LEGACY));
    }

    /**
     * Unlike the other result views it hides the icon rather than swapping it, and it leaves the
     * radio group as it is.
     */
    public static void showLoginFailure(PushActivity activity, String messageId) {
        activity.showResultScreen(messageId, false);
        ImageView push = activity.findViewById(R.id.img_push);
        push.setVisibility(View.INVISIBLE);
        activity.dynamicMsgView = activity.findViewById(R.id.dynamicMsg);
        activity.dynamicMsgView.setVisibility(View.GONE);

        TextView you = activity.findViewById(R.id.lbl_you);
        TextView msg = activity.findViewById(R.id.lbl_info);
        you.setText(R.string.auth_login_fail);
        msg.setText(HtmlCompat.fromHtml(activity.getString(R.string.pki_failed_msg_and_login_failed), HtmlCompat.FROM_HTML_MODE_LEGACY));
    }

    /**
     * The signing key is selected by VTapManager's troubleshooting id, and
     * KeyStoreSigner.getInstance is looked up again on every call.
     */
    public final String signData(String data) {
        VTapManager vTapManager = VTapManager.getInstance(this);
        String troubleshootingId = vTapManager.getTroubleshootingId();
        KeyStoreSigner signer =
                KeyStoreSigner.getInstance(troubleshootingId);

        return signer.sign(data);
    }


    /**
     * Hides both buttons, shows the error label, and posts finish on the main looper 5000 ms
     * later.
     */
    public final void showErrorAndFinish() {
        Button btnYes = findViewById(R.id.btn_yes);
        Button btnNo = findViewById(R.id.btn_no);
        btnYes.setVisibility(View.GONE);
        btnNo.setVisibility(View.GONE);
        TextView error = findViewById(R.id.lbl_error);
        error.setVisibility(View.VISIBLE);

        mainHandler.postDelayed(this::finish, 5000);
    }

    /**
     * Turns the request screen into a result screen. A messageId starting with "AM-" and not from
     * polling closes the whole task and changes no views; for example "AM-7" with fromPolling
     * false calls finishAffinity, while the same id with fromPolling true gets the result screen.
     * Otherwise the request details and yes/no buttons are hidden, and the report button becomes
     * an OK button driven by a ReportButtonListener.
     */
    public final void showResultScreen(String messageId, Boolean showReasons) {

        boolean mobileMessage = messageId.startsWith("AM-");
        if (mobileMessage && !fromPolling) {
            finishAffinity();
            return;
        }

        TextView lbl_app = this.findViewById(R.id.lbl_app);
        TextView lbl_timestamp = this.findViewById(R.id.lbl_timestamp);
        TextView lbl_request_safe = this.findViewById(R.id.lbl_request_safe);
        TextView lbl_userid = this.findViewById(R.id.lbl_userid);
        TextView lbl_into = this.findViewById(R.id.lbl_into);
        Button btnYes = this.findViewById(R.id.btn_yes);
        Button btnNo = this.findViewById(R.id.btn_no);

        btnYes.setVisibility(View.GONE);
        btnNo.setVisibility(View.GONE);

        lbl_request_safe.setVisibility(View.GONE);
        lbl_userid.setVisibility(View.GONE);
        lbl_into.setVisibility(View.GONE);

        lbl_app.setVisibility(View.INVISIBLE);
        lbl_timestamp.setVisibility(View.GONE);

        RadioGroup group = findViewById(R.id.radioGroup);

        Button btnReport = this.findViewById(R.id.btn_report);
        btnReport.setText(R.string.ok);

        // showReasons decides whether OK sends a reject reason or only returns to MainActivity.
        ReportButtonListener pushReporter = new ReportButtonListener(this, showReasons, group, btnReport, messageId );

        btnReport.setOnClickListener(pushReporter);
        btnReport.setVisibility(View.VISIBLE);
    }
    /**
     * Acknowledges the message off the main thread; execute must be given at least one Activity,
     * because only activities[0] is used.
     */
    public class MessageAckTask extends AsyncTask<Activity, Void, Void> {
        public String messageId;

        public MessageAckTask(String messageId) {
            this.messageId = messageId;
        }
        @Override
        public Void doInBackground(Activity... activities) {
            VTapManager vTapManager = VTapManager.getInstance(activities[0]);
            // Authentication is ensured before the acknowledgement, just as it is before each
            // decryption in onCreate.
            vTapManager.ensureAuthenticated();
            vTapManager.vtap.vMessageAck(this.messageId);
            return null;
        }
    }

}
