/*
 * Handles the public-key reply requested by SubmitClickListener: any failure, or a status other
 * than SUCCESS, shows a server-down dialog carrying EnableResendRunnable, and success continues
 * straight into the provisioning request.
 */
package app.provision;

import com.lorsatix.cybersecure.android.R;
import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import lombok.SneakyThrows;

import org.json.JSONObject;

public class PublicKeyResponseHandler2 extends JsonHttpResponseHandler {

  public final ProvisionFragment2 fragment;

  public PublicKeyResponseHandler2(ProvisionFragment2 fragment) {
    this.fragment = fragment;
  }

  public final void showServerDownAlert() {
    fragment.alertDialogs.showOkDialog(
      fragment.getActivity(),
      fragment.getString(R.string.error),
      fragment.getString(R.string.alert_server_down_msg),
      false, new EnableResendRunnable(this)
    );
  }

  @Override
  public void onFailure(int statusCode, Header[] headers, String res, Throwable throwable) {
    showServerDownAlert();
  }

  @Override
  public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
    showServerDownAlert();
  }

  @Override
  @SneakyThrows
  public void onSuccess(int statusCode, Header[] headers, JSONObject json) {
    // A missing status counts as failure, the same as a network error.
    if (!json.has("status") || !json.getString("status").equalsIgnoreCase("SUCCESS")) {
      showServerDownAlert();
    } else {
      // The reply is parsed into provisionState before requestProvision, which reads its
      // base64PublicKey and random.
      fragment.provisionState.parseChallenge(json);

      app.provision.ProvisionFragment2.requestProvision(fragment);
    }
  }
}
