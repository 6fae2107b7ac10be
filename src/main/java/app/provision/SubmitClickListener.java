/*
 * Validates the provisioning form on submit and starts the exchange by requesting the server's
 * public key, handled by PublicKeyResponseHandler2.
 */
package app.provision;

import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.lorsatix.cybersecure.android.R;

import app.security.auth.ServerApi;

public final class SubmitClickListener implements View.OnClickListener {
  public final ProvisionFragment2 fragment;

  public SubmitClickListener(ProvisionFragment2 fragment) {
    this.fragment = fragment;
  }

  @Override
  public final void onClick(View v) {

    // Disabled first so repeat taps cannot send a second request; each validation failure below
    // turns it back on, while the request path leaves that to the response handlers.
    fragment.setSubmitEnabled(false);
    EditText inputUserName = fragment.getActivity().findViewById(R.id.in_username);
    // Only emptiness is checked: a username of spaces passes here and is trimmed to empty later in
    // requestProvision.
    if (TextUtils.isEmpty(inputUserName.getText())) {
      fragment.alertDialogs.showOkDialog(fragment.activity, fragment.getString(R.string.error),
          fragment.getString(R.string.one_character),
          false, null);
      fragment.setSubmitEnabled(true);
    } else {
      EditText inputPassWord = fragment.getActivity().findViewById(R.id.in_password);
      if (TextUtils.isEmpty(inputPassWord.getText())) {
        fragment.alertDialogs.showOkDialog(fragment.activity, fragment.getString(R.string.error),
            fragment.getString(R.string.invalid_username_or_pwd),
            false, null);
        fragment.setSubmitEnabled(true);
      } else {
        ServerApi.instance.sendRequest(
          ServerApi.RequestType.GET_PUBLIC_KEY,
          null,
          new PublicKeyResponseHandler2(fragment)
        );
      }
    }
  }
}
