/*
 * Listens for two local broadcasts from the VGuard library and reacts to each: one for a
 * sideloaded app with accessibility permission, and one for screen sharing. A detection builds a
 * JSON report holding data, type, os, osVersion and troubleshootingId. It sends that report
 * through reportThreat when AuthPreferences holds a token, and may open an alert screen and finish
 * the current activity. reportThreat limits sideload reports per day using a counter and a date
 * kept in the general SharedPreferences. register must run before any broadcast can be seen, and
 * unregister removes the receiver.
 */
package app.security.auth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import app.security.storage.AuthPreferences;

import com.lorsatix.cybersecure.android.Screenshare_Activity;
import com.lorsatix.cybersecure.android.SideLoadAlertActivity;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.caldefen.android.vguard.LocalBroadcastManager;
import com.caldefen.android.vguard.VGuardBroadcastReceiver;

import cz.msebera.android.httpclient.Header;

import java.text.Format;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.temporal.ChronoUnit;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class ScreenShareMonitor {

    public PackageManager packageManager;
    public Activity activity;
    public LocalBroadcastManager broadcastManager;
    /**
     * This is copied from ServerApi once, at construction, so later changes to that static flag do
     * not affect this monitor; the sideload switch, by contrast, is read on each broadcast.
     */
    public boolean screenShareDisabled = ServerApi.screenShareDisabled;
    public AuthPreferences threatStore;
    public final VGuardBroadcastReceiver receiver;
    public String troubleshootingId;

    public ScreenShareMonitor(Activity activity_, String troubleshootingId_) {
        // the activity field is not assigned yet, so the receiver is created with null
        receiver = new VGuardBroadcastReceiver(activity){
            @Override
            public void onReceive(final Context context,final Intent intent) {
                super.onReceive(context, intent);
                String action = intent.getAction();

                if("vkey.android.vguard.VGUARD_SIDELOADED_APP_WITH_ACCESSIBILITY_PERMISSION_DETECTED".equalsIgnoreCase(action)){
                    boolean isAccessibilityEnabled=true;
                    JSONObject params = new JSONObject();
                    JSONArray sideLoadPackages = new JSONArray();

                    try {
                        // Returning here skips both the report and the alert for this broadcast.
                        if(ServerApi.sideLoadDetectionDisabled)
                            return;

                        String packageName;
                        String sideloadResult = intent.getStringExtra("vkey.android.vguard.VGUARD_SIDELOADED_RESULT");
                        // A non-empty result holds a JSON array of detected packages, each with a
                        // PACKAGE_ID; otherwise the package comes from separate extras.
                        if(!TextUtils.isEmpty(sideloadResult)){
                            sideLoadPackages = new JSONArray(sideloadResult);
                            // The flag is true if the word true appears anywhere in the raw
                            // result, for example if any one entry holds the value true.
                            isAccessibilityEnabled = sideloadResult.contains("true");
                            JSONArray namedPackages = new JSONArray();
                            // The array is parsed a second time so that PACKAGE_NAME is added only
                            // to these copies; sideLoadPackages, which goes to the alert screen,
                            // keeps the original entries.
                            JSONArray detectedPackages = new JSONArray(sideloadResult);
                            for (int i = 0; i < detectedPackages.length();i++){
                                JSONObject packageEntry = detectedPackages.getJSONObject(i);
                                packageName = packageEntry.get("PACKAGE_ID").toString();
                                packageManager = activity.getPackageManager();
                                // getApplicationInfo throws when the package is not installed,
                                // which ends the handler in the empty catch below with nothing
                                // reported or shown.
                                packageEntry.put("PACKAGE_NAME", packageManager.getApplicationLabel(packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA)).toString());
                                namedPackages.put(packageEntry);
                            }
                            // Here data is the array's JSON text, while the single-package branch
                            // puts a JSON object.
                            params.put("data", namedPackages.toString());
                        }
                        else{
                            packageName = intent.getStringExtra("PACKAGE_ID");
                            String source = intent.getStringExtra("SOURCE_INSTALLED");
                            packageManager = activity.getPackageManager();
                            String packageLabel = packageManager.getApplicationLabel(packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA)).toString();

                            String strIsAccessibilityEnabled = intent.getStringExtra("vkey.android.vguard.VGUARD_SIDELOADED_APP_WITH_ACCESSIBILITY_PERMISSION_DETECTED");
                            // Only the exact text false clears the flag, so any other value leaves
                            // it true.
                            if (strIsAccessibilityEnabled.equals("false"))
                            {
                                isAccessibilityEnabled = false;
                            }

                            JSONObject packageData = new JSONObject().put("PACKAGE_ID", packageName).put("PACKAGE_NAME", packageLabel).put("SOURCE_INSTALLED", source);
                            sideLoadPackages.put(new JSONObject().put("PACKAGE_ID", packageName).put("ACCESSIBILITY_PERMISSION_ENABLED", isAccessibilityEnabled));
                            params.put("data", packageData);
                        }

                        params.put("type", "sideload");
                        params.put("os", "Android");
                        params.put("osVersion", Build.VERSION.RELEASE);
                        params.put("troubleshootingId", troubleshootingId);

                        // The report needs a stored token, but the alert below does not depend on
                        // it.
                        if (threatStore.getToken() != null)
                            reportThreat(params, "sideload");

                        // The alert opens only when accessibility is enabled and an alert message
                        // is configured; the current activity is finished after the alert starts.
                        if (isAccessibilityEnabled == true && ServerApi.sideLoadAlertMessage.length() != 0){
                            Intent sideLoadThreatDetectedIntent = new Intent(activity, SideLoadAlertActivity.class);
                            sideLoadThreatDetectedIntent.putExtra("sideLoadPackages", String.valueOf(sideLoadPackages));
                            activity.startActivity(sideLoadThreatDetectedIntent);

                            activity.finish();
                        }

                    } catch (Exception e) {
                    }

                }
                else if("vkey.android.vguard.VGUARD_SCREEN_SHARING_DETECTED".equalsIgnoreCase(action)){
                    // screenShareDisabled suppresses both the report and the alert.
                    if (screenShareDisabled)
                        return;

                    if (threatStore.getToken() != null) {
                        try {
                            JSONObject params = new JSONObject();
                            String screenShareResult = intent.getStringExtra("vkey.android.vguard.VGUARD_SCREEN_SHARING_DISPLAY_NAMES");
                            if (threatStore.getToken() != null) {
                                params.put("data", screenShareResult);
                                params.put("type", "screenshare");
                                params.put("os", "Android");
                                params.put("osVersion", Build.VERSION.RELEASE);
                                params.put("troubleshootingId", troubleshootingId);

                                reportThreat(params, "screenshare");
                            }
                        } catch (Exception e) {
                        }
                    }

                    // The screen-share alert depends only on a configured message, not on the
                    // token or on whether the report was sent.
                    if (ServerApi.screenShareAlertMessage.length() != 0){
                        Intent screenShareThreatDetectedIntent = new Intent(activity, Screenshare_Activity.class);
                        activity.startActivity(screenShareThreatDetectedIntent);

                        activity.finish();
                    }
                }
            }
        };
        activity = activity_;
        troubleshootingId = troubleshootingId_;

        broadcastManager = LocalBroadcastManager.getInstance(activity_);
        threatStore = AuthPreferences.getInstance(activity_);
    }

    public void register(){
        // Both actions go to the same receiver, which tells them apart by the intent action.
        broadcastManager.registerReceiver(receiver, new IntentFilter("vkey.android.vguard.VGUARD_SIDELOADED_APP_WITH_ACCESSIBILITY_PERMISSION_DETECTED"));
        broadcastManager.registerReceiver(receiver, new IntentFilter("vkey.android.vguard.VGUARD_SCREEN_SHARING_DETECTED"));
    }

    public void reportThreat(final JSONObject payload, final String eventType) {
        int previousCount = 0;
        final SharedPreferences prefs = activity.getSharedPreferences("general", Context.MODE_PRIVATE);
        final Format dateFormat = new SimpleDateFormat("yyyy-MM-dd");

        boolean report = true;

        // Example: with no stored counters and a limit of 3, the first sideload report is sent
        // without checks. With a limit of 0 and no counters, the empty stored date fails to parse,
        // so nothing is sent.
        if (eventType.equals("screenshare") || (!prefs.contains("threatInfoCount") && !prefs.contains("threatInfoTimestamp") && ServerApi.threatInfoLimitPerDay > 0)) {
            // screen sharing and the first report under a positive limit are always sent
        } else {
            try {
                previousCount = prefs.getInt("threatInfoCount", 0);

                // Formatting and parsing cut both values to the midnight of their day, so the
                // difference below counts whole days.
                Date timestamp = (Date) dateFormat.parseObject(prefs.getString("threatInfoTimestamp", ""));
                Date now = (Date) dateFormat.parseObject(dateFormat.format(new Date()));

                long elapsedDays = ChronoUnit.DAYS.between(timestamp.toInstant(), now.toInstant());
                // Example: with a limit of 3 and a stored count of 3, the report is dropped on the
                // same day; on any other day the count resets to 0 and the report is sent.
                if (elapsedDays != 0) {
                    previousCount = 0;
                }
                if (previousCount >= ServerApi.threatInfoLimitPerDay) {
                    report = false;
                }
            } catch (ParseException e) {
                report = false;
                e.printStackTrace();
            }
        }

        // This is captured as final for the anonymous handler; on success it is stored plus one,
        // so 0 becomes 1.
        final int reportedCount = previousCount;

        if (!report) {
            return;
        }

        try {
            ServerApi.instance.sendRequest(activity, ServerApi.RequestType.THREAT_INFO, payload, new JsonHttpResponseHandler() {

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject jsonObject) {
                    // Screen-share reports never touch the counter, so they do not use up the
                    // daily sideload limit.
                    if (eventType.equals("screenshare")) {
                        return;
                    }
                    SharedPreferences.Editor editor = prefs.edit();
                    // The counter is written only after a successful send, so failed or dropped
                    // reports do not count.
                    editor.putString("threatInfoTimestamp", dateFormat.format(new Date()));
                    editor.putInt("threatInfoCount", reportedCount + 1);
                    editor.apply();
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                }
            });
        } catch (Exception e) {
        }
    }

    public void unregister(){
         LocalBroadcastManager.getInstance(activity).unregisterReceiver(receiver);
    }

}
