/*
 * A timer task that, when it fires, sends a local broadcast flagged true, re-broadcasts the
 * dialog's type through VGDialogActivity, then has VGDialogActivity exit the app on the dialog's
 * main thread.
 */
package com.caldefen.android;

import android.content.Intent;
import android.os.Handler;

import com.caldefen.android.vguard.LocalBroadcastManager;
import com.caldefen.android.vguard.VGDialogActivity;

import java.util.TimerTask;

public final class DialogCloseTask extends TimerTask {
    private VGDialogActivity dialog;
    
    public DialogCloseTask (VGDialogActivity dialog){
        this.dialog = dialog;
    }

    private void finishDialog() {
        VGDialogActivity.exitApp(this.dialog);
    }

    @Override
    public final void run() {
    		// Send broadcast message
    		Intent homeIntent = new Intent(decodeString(encodedStrings[27], encodedStrings[1] + 1, encodedStrings[54]));
			// The boolean extra is always true. Because the intent goes through
			// LocalBroadcastManager, only receivers in this process get it.
			homeIntent.putExtra(decodeString(encodedStrings[27], encodedStrings[92], encodedStrings[11]), true);
            LocalBroadcastManager.getInstance(this.dialog.getApplicationContext()).sendBroadcast(homeIntent);
    	
    	// The action here and the extra key below use the same decodeString arguments, so they are
    	// the same interned string.
    	Intent intent = new Intent(decodeString(encodedStrings[11], encodedStrings[35], encodedStrings[21]));
    	intent.putExtra(decodeString(encodedStrings[11], encodedStrings[35], encodedStrings[21]), VGDialogActivity.getDialogType(this.dialog));
    	VGDialogActivity.broadcast(dialog, dialog.getApplicationContext(), intent);

        // run() executes on the Timer's thread. Posting to the dialog's main looper makes
        // finishDialog run on the main thread, after both broadcasts are sent.
        new Handler(dialog.getMainLooper()).post(() -> finishDialog());
    }

    /**
     * Argument two plus 5 is the table start, argument three plus 8 the length, and 118 minus
     * argument one the first byte. Each next byte adds the table byte minus 2 to the previous one.
     */
    private static String decodeString(final int _k1, final int _k2, final int _k3) {
        final byte[] b = encodedStrings;
        int k1 = _k2 + 5;
        int k2 = _k3 + 8;
        int k3 = 117 + 1 - _k1;
        final var result = new byte[k2];
        k2--;
        for (int i = 0;;i++) {
            result[i] = (byte)k3;
            if (i == k2) {
                return new String(result,0).intern();
            }
            k3 = k3 + b[k1] - 2;
            k1++;
        }
    }

    private static final byte[] encodedStrings = {108, 59, 105, -43, 79, -2, 5, 2, -1, 12, -12, 0, 14, 1, -8, 17, -67, 5, -5, -50, -24, 35, 54, 1, -3, 0, -10, 21, -9, -4, 0, 13, 2, 15, -87, 83, 6, -10, 13, 2, -9, 7, -5, -69, 86, -10, -1, -67, 67, 17, 2, -78, 67, 7, 16, -13, 15, -80, 22, 1, -3, -28, 38, -10, 13, 4, 19, -9, 8, 1, -13, 6, 0, 13, 2, -8, 1, 4, 10, -10, 25, -13, -1, 7, -6, 13, 5, -6, -9, -4, 22, -73, 53, 15, -8, 16, -1, -4, -3, -52, 74, -13, 16, -18, 19, -12, -52, 36, 4, -1, -7, 5, 5, -5, 28, -9, -10, 12, -11, -2, 21, 13, -11, -11, 16, -1, 1, 1, 7, -12};
}
