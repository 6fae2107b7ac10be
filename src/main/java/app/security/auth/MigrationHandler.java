/*
 * Handles the reply to the public-key migration request using the same outcome rules as the
 * challenge handler. A SUCCESS reply carries a challenge, which goes to ServerApi.verifyChallenge
 * with the migration callback. Other replies and HTTP failures go through handleFailure.
 */
package app.security.auth;

import android.util.Log;

import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import org.json.JSONObject;

public class MigrationHandler extends JsonHttpResponseHandler {
    public final ServerApi backend;
    public final ChallengeCallback callback;

    public MigrationHandler(ServerApi backend_, ChallengeCallback callback_) {
        backend = backend_;
        callback = callback_;
    }

    public final void handleFailure(String errorMessage) {
        Log.e("BackendClient", "Public key migration failed: " + errorMessage);
        // The outcome is false only for an expired message or "401"; any other failure text, even
        // an empty one, gives true.
        boolean requestGeneric = !(errorMessage.contains("expired") || errorMessage.equals("401"));
        callback.onResult(requestGeneric, errorMessage);
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, String s, Throwable throwable) {
        handleFailure(s);
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
        // Passes only the status code, so a 401 becomes "401" and yields false.
        handleFailure("" + statusCode);
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
        try {
            if (response.has("status") && response.getString("status").equalsIgnoreCase("SUCCESS")) {
                // getString throws if base64Challenge is absent, and onSuccess rethrows that
                // exception.
                String base64Challenge = response.getString("base64Challenge");
                ServerApi.verifyChallenge(backend, base64Challenge, callback);
            } else {
                handleFailure(response.optString("errorMessage"));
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
