/*
 * Handles the JSON reply to a request made for PushActivity. A body whose status equals SUCCESS,
 * in any letter case, moves on to PushActivity.requestPushInfo with the stored sendResult and
 * pushId. A body carrying errorMessage shows the login failure. Any other body, and both failure
 * callbacks, show an error dialog that is given a PushAcknowledgeRunnable.
 */
package app.handlers;

import com.lorsatix.cybersecure.android.PushActivity;
import com.lorsatix.cybersecure.android.R;
import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import org.json.JSONException;
import org.json.JSONObject;

public class PushResponseHandler extends JsonHttpResponseHandler {
    public final PushActivity activity;
    /**
     * Forwarded only to requestPushInfo on success; no other path reads it.
     */
    public final boolean sendResult;
    public final String pushId;

    public PushResponseHandler(PushActivity activity, String pushId, boolean sendResult) {
        this.activity = activity;
        this.pushId = pushId;
        this.sendResult = sendResult;
    }

    public final void showAcknowledgeError() {
        activity.helper.showOkDialog(activity.currentActivity, activity.getString(R.string.error), activity.getString(R.string.alert_acknowledge_failed), false, new PushAcknowledgeRunnable(this, pushId));
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
        showAcknowledgeError();
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
        try {
            // has() is checked before getString, because getString throws JSONException for an
            // absent key; equalsIgnoreCase also accepts forms such as "success".
            if (response.has("status") && response.getString("status").equalsIgnoreCase("SUCCESS")) {
                PushActivity.requestPushInfo(activity, sendResult, pushId);
                // The return keeps a successful reply from falling through to the error branches
                // below.
                return;
            }
            if (response.has("errorMessage")) {
                PushActivity.showLoginFailure(activity, pushId);
            } else {
                showAcknowledgeError();
            }
        } catch (JSONException e) {
            // A JSONException raised by getString is rethrown unchecked, so it leaves onSuccess
            // instead of reaching the error dialog.
            throw sneakyThrow(e);
        }
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
        showAcknowledgeError();
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Because of erasure the cast does nothing at run time, so the original exception is
        // thrown unchanged and the declared RuntimeException is never returned. Callers write
        // "throw sneakyThrow(e)" only so the compiler treats the call as ending the method.
        throw (T) thrown;
    }
}
