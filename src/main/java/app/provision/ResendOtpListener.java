package app.provision;

import android.view.View;

import app.security.auth.ServerApi;

public final class ResendOtpListener implements View.OnClickListener {
    public final ProvisionFragment fragment;

    public ResendOtpListener(ProvisionFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view) {
        // Disabling first starts the cooldown, so repeated taps cannot send parallel requests. The
        // error handlers re-enable it.
        fragment.setResendEnabled(false);

        // To send an OTP resend request to the server, first we have to fetch a new auth ID.
        ServerApi.instance.sendRequest(ServerApi.RequestType.GET_PUBLIC_KEY, null,
                new PublicKeyResponseHandler(fragment, true));
    }
}
