package app.handlers;

import android.util.Log;

import app.provision.ProvisionFragment3;
import app.security.auth.ServerApi;

import com.lorsatix.cybersecure.android.LaunchActivity;
import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Applies server config, sent as a JSON array of {"key", "value"} objects, to static runtime
 * settings. Keys not listed below are ignored.
 */
public class LaunchConfigHandler extends JsonHttpResponseHandler {
    public final LaunchActivity activity;

    public LaunchConfigHandler(final LaunchActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSuccess(final int statusCode, final Header[] headers, final JSONArray response) {
        // Entries are applied in array order, so when a key repeats, the last entry's value is the
        // one that stays.
        for (int i = 0; i < response.length(); i++) {
            try {
                // A non-object element fails this cast, and an entry without "key" fails on the
                // next line. Either failure ends the loop at the rethrow below.
                final JSONObject c = (JSONObject) response.get(i);
                final String key = c.getString("key");

                /*
                    get config value
                    set config to runtime value in provision fragment 3
                    check if certificate expiry within config value
                 */
                if ("cybersecure.mobile.pki.renewal.daysBeforeExpiry".equals(key)) {

                    // A missing or non-integer value throws here and stops the remaining entries
                    // from being applied. The renewal-days value is stored as
                    // ProvisionFragment3.retryCount.
                    ProvisionFragment3.retryCount = c.getInt("value");

                    // The expiry check runs only when the app manager is both configured and
                    // ready. Otherwise the value is just stored.
                    if (activity.appManager.hasPkiTokenSerial() && activity.appManager.isPkiRegistered()) {
                        activity.checkCertificateExpiry();
                    }
                }

                /*
                    Configure which push provider the app uses
                 */
                else if ("cybersecure.mobile.android.pushProvider".equals(key)) {

                    String pushOrder = c.getString("value");
                    ProvisionFragment3.pushOrder = pushOrder;
                }

                else if ("cybersecure.mobile.challengeSecondsBeforeExpiry".equals(key)) {
                    ServerApi.expiryMarginSeconds = c.getInt("value");
                }

                /*
                    Call log setting is only read, not applied
                 */
                else if ("cybersecure.mobile.android.callLogs.enabled".equals(key)) {
                    try {
                        c.getInt("value");
                    } catch (JSONException e) {
                    }
                }

                /*
                    Control screenshare usage and message if not enabled in the config
                 */
                else if ("cybersecure.mobile.android.screenshare".equals(key)) {
                    // Unlike the keys above, a missing value here is swallowed. The earlier
                    // setting stays and the next entry is still processed.
                    try {
                        ServerApi.screenshareUrlPath = ServerApi.screenShareAlertMessage = c.getString("value");
                    } catch (JSONException e) {
                    }
                }

                /*
                    Control package install usage and message if not enabled in the config
                 */
                else if ("cybersecure.mobile.android.sideload".equals(key)) {
                    try {
                        ServerApi.sideLoadPath = ServerApi.sideLoadAlertMessage = c.getString("value");
                    } catch (JSONException e) {
                    }

                }

                /*
                    Control find out more usage and message if not enabled in the config
                 */
                else if ("cybersecure.mobile.android.findmore".equals(key)) {
                    try {
                        ServerApi.findOutMorePath = c.getString("value");
                    } catch (JSONException e) {
                    }

                }

                /*
                    Control threats block usage and message if not enabled in the config
                 */
                else if("cybersecure.mobile.threats.block".equals(key)){
                    try {
                        ServerApi.proceedEnabled = c.getString("value");
                    } catch(JSONException e) {
                    }
                }

                else if ("cybersecure.mobile.android.threats.capture.frequency".equals(key)) {
                    try {
                        ServerApi.threatInfoLimitPerDay = c.getInt("value");
                    } catch (JSONException e) {
                    }
                }

            } catch (final Throwable e) {
                // Any other failure is rethrown unchecked. Settings applied from earlier entries
                // stay in effect.
                throw sneakyThrow(e);
            }
        }
    }

    /**
     * All three failure overloads end in onConfigFailed, whatever type of body the error came
     * with.
     */
    @Override
    public void onFailure(final int statusCode, final Header[] headers, final String responseString, final Throwable throwable) {
        onConfigFailed();
    }

    @Override
    public void onFailure(final int statusCode, final Header[] headers, final Throwable throwable, final JSONArray errorResponse) {
        onConfigFailed();
    }

    @Override
    public void onFailure(final int statusCode, final Header[] headers, final Throwable throwable, final JSONObject errorResponse) {
        onConfigFailed();
    }

    /**
     * A failed config fetch sends the user to login after logging a warning, unless this start has opened it.
     */
    public final void onConfigFailed() {
        Log.w("Launch", "Fail to get config.");
        activity.navigateToLogin();
    }

    // Rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
        throw (T) thrown;
    }
}
