/*
 * Handles the auth-code request sent by requestProvision: a SUCCESS status stores an SMS
 * destination if given and opens ProvisionFragment, while any failure or other status shows an
 * error dialog that carries an EnableSubmitTask.
 */
package app.provision;

import android.util.Log;

import com.lorsatix.cybersecure.android.LoginActivity;
import com.lorsatix.cybersecure.android.R;
import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import lombok.SneakyThrows;

import org.json.JSONObject;

public class ProvisionResponseHandler extends JsonHttpResponseHandler {
  public final ProvisionFragment2 fragment;

  public ProvisionResponseHandler(ProvisionFragment2 fragment) {
    this.fragment = fragment;
  }

  public final void showErrorMessage(String msg) {
    fragment.alertDialogs.showOkDialog(fragment.getActivity(),
        fragment.getString(R.string.error),
        msg,
        false, new EnableSubmitTask(this));
  }

  @Override
  @SneakyThrows
  public void onFailure(int statusCode, Header[] headers, Throwable throwable,
      JSONObject errorResponse) throws NullPointerException {
    String msg = fragment.getString(R.string.alert_invalid_username_msg);
    // Only status 429 shows the server's errorMessage, falling back to the default when the body
    // or field is missing; other codes log the body and keep the default.
    if (statusCode == 429) {
      msg = errorResponse == null ? msg : errorResponse.optString("errorMessage", msg);
    } else {
      Log.e("ProvisionFragment", String.valueOf(errorResponse));
    }

    showErrorMessage(msg);
  }

  @Override
  public void onFailure(int statusCode, Header[] headers, String message, Throwable error) {
    Log.e("ProvisionFragment", message);
    showErrorMessage(fragment.getString(R.string.alert_invalid_username_msg));
  }

  @Override
  @SneakyThrows
  public void onSuccess(int statusCode, Header[] headers, JSONObject json) {
    // Status compares case-insensitively, so "success" passes; sendMode is required, and a missing
    // one throws through SneakyThrows.
    if (json.has("status") && json.getString("status").equalsIgnoreCase("SUCCESS")) {
      String sendMode = json.getString("sendMode");

      // Only SMS mode records the destination into provisionState.phoneNumber.
      if (sendMode.equals("SMS")) {
        if (json.has("destination")) {
          fragment.provisionState.phoneNumber = json.getString("destination");
        }
      }

      ((LoginActivity) fragment.getActivity()).loadFragment(new ProvisionFragment());
    } else {
      showErrorMessage(json.optString("errorMessage", fragment.getString(R.string.alert_invalid_username_msg)));
    }
  }
}
