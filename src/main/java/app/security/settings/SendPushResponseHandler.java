/*
 * Handles the SEND_PUSH reply. A success reply is checked for a "status" equal to SUCCESS,
 * ignoring case, but neither outcome, nor any failure, changes state or UI. The fragment passed to
 * the constructor is not kept.
 */
package app.security.settings;

import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import org.json.JSONException;
import org.json.JSONObject;

public class SendPushResponseHandler extends JsonHttpResponseHandler {
    public SendPushResponseHandler(ChangePushProviderFragment fragment) {
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, Throwable error, JSONObject errorResponse) {
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
        try {
            // A missing status key counts as not successful; a JSONException from reading it is
            // rethrown unchecked.
            if (!response.has("status") || !response.getString("status").equalsIgnoreCase("SUCCESS")) {
                response.toString();
            }
        } catch (JSONException e) {
            throw sneakyThrow(e);
        }
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable error) {
    }

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
