/*
 * Handles the reply to the first TOKEN_PROVISION request, which onViewCreated builds with
 * buildProvisionRequest(false). On a "Success" status it moves the progress bar into the 23–29
 * range and feeds the whole response to the token manager's loadFirmware. A return of 40608
 * continues with acknowledgeProvision; any other value is shown as the error code in the
 * provisioning failed dialog. A non-success status or any exception shows the generic error, and
 * HTTP failures show their status code.
 */
package app.provision;

import android.widget.TextView;

import com.lorsatix.cybersecure.android.R;
import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import app.security.auth.VTapManager;

import org.json.JSONObject;

public class PkiProvisionHandler extends JsonHttpResponseHandler {
    public final ProvisionFragment3 fragment;
    public final TextView statusView;
    public final VTapManager tokenManager;

    public PkiProvisionHandler(ProvisionFragment3 fragment, TextView status,
                               VTapManager tokenManager) {
        this.fragment = fragment;
        statusView = status;
        this.tokenManager = tokenManager;
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

        try{
            if (response.has("status") && response.getString("status").equalsIgnoreCase("Success")) {

                fragment.setProgressRange(23, 29);
                statusView.setText(R.string.processing_provision);

                int success = tokenManager.loadFirmware(response);

                if (success == 40608) {
                    ProvisionFragment3.acknowledgeProvision(fragment);
                } else {
                    fragment.showProvisionFailed(success);
                }
            } else {

                // When errorMessage is absent, getString throws and the catch below shows the same
                // generic error, so both cases end alike.
                String hh = response.getString("errorMessage");

                fragment.showGenericError();
            }
        } catch (Exception e) {
            fragment.showGenericError();

        }
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
        fragment.showProvisionFailed(statusCode);
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, Throwable t, JSONObject errorResponse) {
        fragment.showProvisionFailed(statusCode);
    }
}
