/*
 * Click handler that passes its stored OTP text view to the fragment's package-private
 * copyOtpToClipboard, which copies the shown code and confirms it with a toast.
 */
package app.otp;

import android.view.View;
import android.widget.TextView;

public final class CopyOtpListener implements View.OnClickListener {
    public final OtpFragment otpFragment;
    public final TextView otpView;

    public CopyOtpListener(OtpFragment otpFragment, TextView otpView) {
        this.otpFragment = otpFragment;
        this.otpView = otpView;
    }

    @Override
    public final void onClick(View view) {
        otpFragment.copyOtpToClipboard(otpView);
    }
}
