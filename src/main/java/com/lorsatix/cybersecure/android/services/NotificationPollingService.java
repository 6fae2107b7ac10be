/*
 * Asks the server for a pending push message when pushes come by polling instead. Two seconds
 * after creation, the task runs on the main looper and retries every two seconds until a ServerApi
 * session exists. It then sends a single PUSH_INFO request carrying the device time zone and does
 * not reschedule itself. A response with a new messageId and an unseen requestTimestamp opens
 * LoginActivity or PushActivity, chosen by the wasBackground flag set in onStartCommand. onDestroy
 * drops any pending run.
 */
package com.lorsatix.cybersecure.android.services;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import app.security.auth.ServerApi;

import com.lorsatix.cybersecure.android.LoginActivity;
import com.lorsatix.cybersecure.android.PushActivity;
import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.util.TimeZone;

import org.json.JSONObject;

public class NotificationPollingService extends Service {

    /**
     * Starts as true, so LoginActivity opens unless a start intent sets the extra to false.
     */
    public boolean wasBackground = true;

    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Static, so it is shared by every instance in the process. It starts as the text "null", so a
     * requestTimestamp equal to that text counts as already handled.
     */
    public static String lastRequestTimestamp = "null";
    public final Runnable pollTask = new Runnable() {
        @Override
        public void run() {
            if (ServerApi.getInstance(getApplicationContext()).session == null) {
                // There is no session yet, so the same task is posted again in 2000 ms.
                handler.postDelayed(this, 2000);
            } else {
                String timeZone = TimeZone.getDefault().getID();
                JSONObject jsonParams = new JSONObject();
                try {
                    jsonParams.put("zoneId", timeZone);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
                ServerApi.instance.sendRequest(null, ServerApi.RequestType.PUSH_INFO, jsonParams, new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        try {
                            // A FAILURE status returns early and leaves lastRequestTimestamp
                            // unchanged.
                            if (response.has("status")) {
                                if (response.getString("status").equals("FAILURE")) {
                                    return;
                                }
                            }
                            // A missing isExpired, messageId or requestTimestamp throws
                            // JSONException, which is caught below and only logged.
                            boolean isExpired = response.getBoolean("isExpired");

                            String messageId = response.getString("messageId");
                            String requestTimestamp = response.getString("requestTimestamp");

                            // Example: after a response with timestamp "t1", a response with
                            // messageId "abc" and timestamp "t2" opens an activity; a second
                            // response with "t2" does not.
                            if (!messageId.equals("null") && !requestTimestamp.equals(lastRequestTimestamp)) {
                                if (!response.getBoolean("isExpired")) {
                                    Intent notificationIntent = new Intent(getApplicationContext(),
                                            wasBackground ? LoginActivity.class : PushActivity.class);
                                    // NEW_TASK is needed to start an activity from a Service
                                    // context; CLEAR_TASK replaces whatever task the activity
                                    // would join.
                                    notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK
                                            | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT
                                            | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    notificationIntent.putExtra("messageId", response.getString("messageId"));
                                    notificationIntent.putExtra("pushMsg", response.getString("pushMessage"));
                                    notificationIntent.putExtra("fromPolling", true);
                                    isExpired = response.getBoolean("isExpired");
                                    startActivity(notificationIntent);
                                }
                            }

                            // Recorded even for expired or absent messages, so the same timestamp
                            // is never acted on twice.
                            lastRequestTimestamp = requestTimestamp;
                        } catch (Exception e) {
                            Log.e("NotificationPolling", e.getMessage(), e);
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        if (errorResponse != null) {
                            Log.e("NotificationPolling", errorResponse.toString());
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        if (responseString != null) {
                            Log.e("NotificationPolling", responseString);
                        }
                    }
                });
            }
        }
    };

    @Override
    public void onCreate() {
        handler.postDelayed(pollTask, 2000);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // The intent is null when the system restarts the service
        if (intent != null) {
            // The extra defaults to true, matching the field's initial value.
            wasBackground = intent.getBooleanExtra("wasBackground", true);
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes a queued retry so the task cannot run after the service is destroyed.
        handler.removeCallbacks(pollTask);
    }
}
