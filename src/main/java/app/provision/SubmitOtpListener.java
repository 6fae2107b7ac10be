/*
 * Validates the entered code and sends it as a LOGIN request together with the stored credentials,
 * the device fingerprint and the public key; the reply goes to OtpSubmitResponseHandler.
 */
package app.provision;

import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;

import app.security.auth.KeyStoreSigner;
import app.security.auth.ServerApi;
import app.security.auth.VTapManager;

import com.lorsatix.cybersecure.android.R;

import lombok.SneakyThrows;

import org.json.JSONObject;

public final class SubmitOtpListener implements View.OnClickListener {
    public final ProvisionFragment fragment;

    public SubmitOtpListener(ProvisionFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    @SneakyThrows
    public final void onClick(View view) {
        EditText inputView = fragment.getActivity().findViewById(R.id.in_otp);
        // Codes shorter than six characters are rejected with a dialog, and longer ones are sent
        // as typed.
        if (TextUtils.isEmpty(inputView.getText()) || inputView.getText().length() < 6) {
            fragment.alertHelper.showOkDialog(fragment.activity, fragment.getString(R.string.error), fragment.getString(R.string.pin_length_incorrect), Boolean.FALSE, null);
        } else {
            // Submit stays disabled, with the progress bar shown, until the response handler
            // re-enables it.
            fragment.setSubmitEnabled(false);
            // Collect the device fingerprint and public key and submit for final provisioning.
            VTapManager pingManager = VTapManager.getInstance(fragment.getContext());
            final EditText otpView = fragment.getActivity().findViewById(R.id.in_otp);

            String deviceFingerprint = pingManager.getDfpHash();
            // The public key comes from the signer keyed by the troubleshooting ID and is
            // Base64-encoded with NO_WRAP, so the value contains no line breaks.
            String publicKeyEncoded = Base64.encodeToString(
                    KeyStoreSigner.getInstance(pingManager.getTroubleshootingId()).publicKey.getEncoded(),
                    Base64.NO_WRAP);
            JSONObject params = new JSONObject();
            // The username, the encrypted password and the authId are read from the view model
            // that the activity shares.
            params.put("username", fragment.provisionData.username);
            params.put("password", fragment.provisionData.encryptedPassword);
            params.put("authId", fragment.provisionData.authId);
            params.put("verificationCode", otpView.getText());
            params.put("dfp", deviceFingerprint);
            params.put("base64ECPublicKey", publicKeyEncoded);
            params.put("otp_type", "SMS");

            ServerApi.instance.sendRequest(fragment.getActivity(), ServerApi.RequestType.LOGIN, params,
                    new OtpSubmitResponseHandler(fragment));
        }
    }

}
