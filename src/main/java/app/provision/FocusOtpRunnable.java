/*
 * Runnable that shows the soft keyboard for the OTP input using the given view's context;
 * ProvisionFragment posts it 50 ms after building the view.
 */
package app.provision;

import android.view.View;
import android.widget.EditText;
import app.util.KeyboardUtil;

public final class FocusOtpRunnable implements Runnable {
    public final View view;
    public final EditText otpInput;

    public FocusOtpRunnable(View view, EditText otpInput) {
        this.view = view;
        this.otpInput = otpInput;
    }

    @Override
    public final void run() {
        KeyboardUtil.showKeyboard(view.getContext(), otpInput);
    }
}
