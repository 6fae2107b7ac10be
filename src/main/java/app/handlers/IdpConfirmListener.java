/*
 * Click handler that reports a positive authentication result from IDPActivity. Disabling the
 * buttons comes first, so they are already off while submitAuthResult(true) runs.
 */
package app.handlers;

import android.view.View;

import com.lorsatix.cybersecure.android.IDPActivity;

public final class IdpConfirmListener implements View.OnClickListener {
    public final IDPActivity activity;

    public IdpConfirmListener(IDPActivity iDPActivity) {
        this.activity = iDPActivity;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        IDPActivity iDPActivity = this.activity;

        iDPActivity.setButtonsEnabled(false);
        iDPActivity.submitAuthResult(true);
    }
}
