/*
 * Handler bound to a caller-supplied Looper that, on message code 1, makes the
 * LocalBroadcastManager deliver its pending broadcasts on that looper's thread.
 */
package com.caldefen.android;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.caldefen.android.vguard.LocalBroadcastManager;

public final class BroadcastHandler extends Handler {
    private LocalBroadcastManager broadcastManager;

    public BroadcastHandler(LocalBroadcastManager broadcastManager, Looper looper) {
        super(looper);
        this.broadcastManager = broadcastManager;
    }

    @Override
    public final void handleMessage(Message msg) {
        // Code 1 is the only code handled here; any other code goes to Handler's default
        // handleMessage, which does nothing.
        if (msg.what == 1) {
            LocalBroadcastManager.processPendingBroadcasts(this.broadcastManager);
        } else {
            super.handleMessage(msg);
        }
    }
}
