/*
 * Turns the server's reply to a push response into PushActivity's next screen. On success an
 * expired push comes first, then the resultCode fixed at construction picks the view; both failure
 * callbacks share showFailure, which disables the buttons, marks the timestamp label as failed and
 * ends the screen with an error.
 */
package app.handlers;

import android.widget.TextView;

import com.lorsatix.cybersecure.android.PushActivity;
import com.lorsatix.cybersecure.android.R;
import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import org.json.JSONObject;

public class PushActionHandler extends JsonHttpResponseHandler {
    public final PushActivity activity;
    public final String pushId;
    public final int resultCode;

    public PushActionHandler(final PushActivity activity, final String pushId, final int resultCode) {
        this.activity = activity;
        this.pushId = pushId;
        this.resultCode = resultCode;
    }

    @Override
    public void onSuccess(final int statusCode, final Header[] headers, final JSONObject response) {
        try {
            // A missing isExpired counts as not expired; a non-boolean value makes getBoolean
            // throw JSONException, rethrown below.
            if (response.has("isExpired") && response.getBoolean("isExpired")) {
                PushActivity.showExpired(activity, pushId);
            } else if (resultCode == 41102) {
                PushActivity.showAuthenticated(activity, pushId);
            } else if (resultCode == 41160) {
                PushActivity.showRejected(activity, pushId);
            } else {
                activity.showPkiFailure(pushId);
            }
        } catch (final Throwable e) {
            throw sneakyThrow(e);
        }
    }

    @Override
    public void onFailure(final int statusCode, final Header[] headers, final String responseString, final Throwable throwable) {
        showFailure();
    }

    @Override
    public void onFailure(final int statusCode, final Header[] headers, final Throwable throwable, final JSONObject errorResponse) {
        showFailure();
    }

    public final void showFailure() {
        PushActivity.setButtonsEnabled(activity, false);
        ((TextView) activity.findViewById(R.id.lbl_timestamp)).setText(R.string.push_info_failed);
        activity.showErrorAndFinish();
    }

    // Rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
        // The cast is erased, so the original Throwable is thrown unchanged.
        throw (T) thrown;
    }
}
