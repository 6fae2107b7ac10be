/*
 * Handles the reply to the challenge response and reports to the callback. A SUCCESS reply that
 * includes responseExpiry stores that expiry on the backend, which lets later tasks skip the
 * challenge until it nears, and then reports true. A reply without these reports false with its
 * errorMessage. An HTTP failure is only logged and still reports true, so the request goes ahead.
 */
package app.security.auth;

import android.util.Log;

import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.util.Date;

import org.json.JSONObject;

public class ResponseHandler extends JsonHttpResponseHandler {
    public final ServerApi backend;
    public final ChallengeCallback callback;

    public ResponseHandler(ServerApi backend_, ChallengeCallback callback_) {
        backend = backend_;
        callback = callback_;
    }

    public final void handleFailure(String errorMessage) {
        Log.e("BackendClient", "Challenge-Response: Response request failed: " + errorMessage);
        callback.onResult(true, "");
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, String s, Throwable throwable) {
        handleFailure(s);
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
        if (errorResponse != null) {
            handleFailure(errorResponse.toString());
        } else {
            // With no JSON body, the throwable's text is logged, or "null" when the throwable is
            // absent too.
            handleFailure(String.valueOf(throwable));
        }
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
        try {
            response.toString();
            if (response.has("status") && response.getString("status").equalsIgnoreCase("SUCCESS") && response.has("responseExpiry")) {
                String respExpiry = response.getString("responseExpiry");
                // The value must be an ISO-8601 date-time with an offset; text without one makes
                // parse throw, and onSuccess rethrows that.
                backend.responseExpiry = new Date(java.time.OffsetDateTime.parse(respExpiry).toInstant().toEpochMilli());
                callback.onResult(true, "");
            } else {
                Log.e("BackendClient", "Challenge-Response: Response really failed");
                callback.onResult(false, response.optString("errorMessage", ""));
            }
        } catch (Exception e) {
            throw sneakyThrow(e);
        }
    }

    // rethrows checked exceptions without wrapping them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
