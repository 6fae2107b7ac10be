/*
 * Click handler that reports a negative authentication result from IDPActivity. It mirrors
 * IdpConfirmListener: the buttons are disabled before submitAuthResult(false) runs.
 */
package app.handlers;

import android.view.View;

import com.lorsatix.cybersecure.android.IDPActivity;

public final class IdpDismissListener implements View.OnClickListener {
    public final IDPActivity activity;

    public IdpDismissListener(IDPActivity iDPActivity) {
        this.activity = iDPActivity;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        IDPActivity iDPActivity = this.activity;

        iDPActivity.setButtonsEnabled(false);
        iDPActivity.submitAuthResult(false);
    }
}
