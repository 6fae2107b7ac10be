/*
 * Fills in the OTP field from an incoming SMS and submits it; ProvisionFragment registers it with
 * the SMS receiver and removes it in onDestroy.
 */
package app.provision;

import android.widget.Button;
import android.widget.EditText;

import com.lorsatix.cybersecure.android.receivers.GoogleSmsReceiver;

import java.util.Locale;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class SmsOtpListener implements GoogleSmsReceiver.SmsListener {
    public final ProvisionFragment fragment;
    public final EditText otpInput;
    public final Button submitButton;

    public SmsOtpListener(ProvisionFragment fragment, EditText otpInput, Button submitButton) {
        this.fragment = fragment;
        this.otpInput = otpInput;
        this.submitButton = submitButton;
    }

    @Override
    public final void onSmsReceived(String message) {
        // Messages are matched case-insensitively against a fixed lowercase marker, and all others
        // are ignored.
        if (message.toLowerCase(Locale.getDefault()).contains("cybersecure")) {
            // Fill in the first six-digit code of the message and submit it
            Matcher matcher = Pattern.compile("[0-9]{6}").matcher(message);
            // The first run of six digits wins: in "code 12345678" the match is "123456".
            if (matcher.find()) {
                otpInput.setText(matcher.group());
                // Fails fast when the view model is missing, before the click reaches code that
                // reads it.
                Objects.requireNonNull(fragment.provisionData);
                submitButton.performClick();
            }
        }
    }
}
