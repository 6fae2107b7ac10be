/*
 * Uploads troubleshooting logs on a background thread. ConfigReceiver starts it after a
 * troubleshooting-log broadcast when resume is enabled.
 */
package com.caldefen.android.vtap;

import android.content.Context;

public final class SetupRunnable implements Runnable {
    private ConfigReceiver receiver;
    private Context context;

    public SetupRunnable(ConfigReceiver receiver, Context context) {
        this.receiver = receiver;
        this.context = context;
    }

    @Override
    public final void run() {
        new VTapServerRequestHandler(context).sendTroubleshootingLogs();
    }

}
