/*
 * Click handler that only calls IDPActivity.openCallbackLink. Unlike the confirm and dismiss
 * listeners, it leaves the buttons enabled and submits no result.
 */
package app.handlers;

import android.view.View;

import com.lorsatix.cybersecure.android.IDPActivity;

public final class IdpRetryListener implements View.OnClickListener {
    public final IDPActivity activity;

    public IdpRetryListener(IDPActivity iDPActivity) {
        this.activity = iDPActivity;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        IDPActivity iDPActivity = this.activity;

        iDPActivity.openCallbackLink();
    }
}
