/*
 * Runnable that PushResponseHandler.showAcknowledgeError hands to showOkDialog. When run, it shows
 * the login failure for the stored push id on PushActivity, then re-enables that activity's
 * buttons.
 */
package app.handlers;

import com.lorsatix.cybersecure.android.PushActivity;

public final class PushAcknowledgeRunnable implements Runnable {
    public final PushResponseHandler parent;
    public final String pushId;

    public PushAcknowledgeRunnable(PushResponseHandler pushResponseHandler, String pushId) {
        this.parent = pushResponseHandler;
        this.pushId = pushId;
    }

    @Override
    public final void run() {
        PushResponseHandler pushResponseHandler = this.parent;
        PushActivity.showLoginFailure(pushResponseHandler.activity, this.pushId);
        PushActivity.setButtonsEnabled(pushResponseHandler.activity, true);
    }
}
