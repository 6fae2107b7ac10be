/*
 * Handles the server reply to the acknowledge request sent by acknowledgeOtp, which carries the
 * PKI token serial. A "Success" status, in any letter case, calls the token manager's
 * ensureAuthenticated and then the fragment's setupPki. Any other status, and both HTTP failure
 * callbacks, go to handleFailure with the HTTP status code. On this path handleFailure is soft: it
 * still ends in onProvisionSuccess.
 */
package app.provision;

import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import app.security.auth.VTapManager;

import org.json.JSONException;
import org.json.JSONObject;

public class OtpProvisionHandler extends JsonHttpResponseHandler {
    public final ProvisionFragment3 fragment;
    public final VTapManager tokenManager;

    public OtpProvisionHandler(ProvisionFragment3 fragment, VTapManager tokenManager) {
        this.fragment = fragment;
        this.tokenManager = tokenManager;
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
        try {
            if (response.has("status") && response.getString("status").equalsIgnoreCase("Success")) {
                tokenManager.ensureAuthenticated();
                fragment.setupPki();
            } else {
                fragment.handleFailure(statusCode);
            }
        } catch (JSONException e) {
            // A JSONException from reading the status is thrown on unchanged through rethrow, so
            // it does not turn into a failure dialog.
            throw rethrow(e);
        }
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
        fragment.handleFailure(statusCode);
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, Throwable t, JSONObject errorResponse) {
        fragment.handleFailure(statusCode);
    }

    // Rethrows a checked exception without wrapping it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
