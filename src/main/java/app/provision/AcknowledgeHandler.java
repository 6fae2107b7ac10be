/*
 * Handles the server reply to the acknowledge request built in
 * ProvisionFragment3.acknowledgeProvision. If the reply's status field equals "Success" in any
 * letter case, it calls the token manager's ensureAuthenticated and then moves the fragment on to
 * requestPkiProvision. Any other status, or any exception raised on that path, shows the generic
 * error dialog.
 */
package app.provision;

import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import app.security.auth.VTapManager;

import org.json.JSONObject;

public class AcknowledgeHandler extends JsonHttpResponseHandler {

    public final ProvisionFragment3 fragment;
    public final VTapManager tokenManager;

    public AcknowledgeHandler(ProvisionFragment3 fragment,VTapManager tokenManager) {
        this.fragment = fragment;
        this.tokenManager = tokenManager;
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

        try {
            if (response.has("status") && response.getString("status").equalsIgnoreCase("Success")) {

                tokenManager.ensureAuthenticated();

                fragment.requestPkiProvision();
            } else {

                fragment.showGenericError();
            }
        } catch (Exception e) {
            fragment.showGenericError();

        }
    }

    /**
     * Both failure overloads pass the HTTP status code to the provisioning failed dialog as its
     * error code.
     */
    @Override
    public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
        fragment.showProvisionFailed(statusCode);
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, Throwable t, JSONObject errorResponse) {
        fragment.showProvisionFailed(statusCode);
    }
}
