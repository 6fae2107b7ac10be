/*
 * JSON response handler for push update requests. On success it reads the "status" field, if
 * present, and compares it to SUCCESS ignoring case, and both failure overloads have empty bodies.
 */
package app.security.settings;

import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import org.json.JSONObject;

public class StatusResponseHandler extends JsonHttpResponseHandler {

    public StatusResponseHandler(ChangePushProviderFragment fragment) {
        super();
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
        try {
            if (response.has("status")) {
                response.getString("status").equalsIgnoreCase("SUCCESS");
            }
        } catch (Exception e) {
            // Any exception from reading the response is rethrown through sneakyThrow without
            // being wrapped.
            throw sneakyThrow(e);
        }
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {

    }

    @Override
    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {

    }

    // Rethrows a checked exception without wrapping it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the original exception propagates as it is; the
        // RuntimeException return type only lets callers write throw.
        throw (T) thrown;
    }
}
