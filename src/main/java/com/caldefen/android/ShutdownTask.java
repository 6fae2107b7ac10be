/*
 * A timer task that, when it fires, sends a local broadcast, cancels the app's scheduled jobs and
 * finishes the tracked activity's task affinity. Whatever happens, it then cancels and clears the
 * Timer of the ThreatReporter that scheduled it, so that reporter can create a new one later. Any
 * exception is written to the guard's database log and to VosLogger instead of propagating.
 */
package com.caldefen.android;

import android.app.Activity;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;

import com.caldefen.android.internal.vguard.cache.DatabaseHandler;
import com.caldefen.android.vguard.LocalBroadcastManager;

import java.lang.ref.WeakReference;
import java.util.TimerTask;

public final class ShutdownTask extends TimerTask {

    private static final byte[] encodedTable = {45, 100, 4, 111, 79, -2, 5, 2, -1, 12, -12, 0, 14, 1, -8, 17, -67, 30, 12, -14, 5, -5, -50, -24, 35, 54, 1, -3, 0, -10, 21, -9, -4, 0, 13, 2, 15, -87, 83, 6, -10, 13, 2, -9, 7, -5, -69, 86, -10, -1, -67, 67, 17, 2, -78, 67, 7, 16, -13, 15, -80, 22, 1, -3, -28, 38, -10, 13, -49, 49, 2, -78, 71, 15, 2, -1, 5, -80, 21, 16, -1, 1, 1, -8, 3, 15, -39, 38, 5, -9, -4, 22, -73, 53, 15, -8, 16, -1, -4, -3, -52, 74, -13, 16, -18, 19, -12, -52, 26, 37, 7, -3, 12, -9, 7, -11, 19, -14, 7, -1, 1, 19, -7, -5, 15};
    private static int offset = 65;

    private ThreatReporter reporter;

    public ShutdownTask(ThreatReporter reporter) {
        super();
        this.reporter = reporter;
    }

    @Override
    public final void run() {
        try {
            // Finish all activities
            Context context = GuardState.getContext();
            if (context != null) {
                Intent cancelIntent = new Intent(decodeString(-encodedTable[14], encodedTable[47], encodedTable[108] - 1));
                LocalBroadcastManager.getInstance(context).sendBroadcast(cancelIntent);

                JobScheduler jobScheduler = (JobScheduler) context.getSystemService(decodeString(encodedTable[36], encodedTable[101], encodedTable[11]));
                // If getSystemService returns null, cancelAll throws NullPointerException, and the
                // catch below logs it; the activities are then never finished.
                jobScheduler.cancelAll();

                WeakReference activityRef = GuardState.activityRef;
                // Prefers the activity held weakly in GuardState. If it was collected or never
                // set, the context itself is cast to Activity, which throws ClassCastException for
                // a non-Activity context and lands in the catch.
                Activity activity = activityRef != null ? (Activity) activityRef.get() : null;
                if (activity != null) {
                    activity.finishAffinity();
                } else {
                    ((Activity) context).finishAffinity();
                }
            }
        } catch (Exception exception) {
            // A null exception message is concatenated as the text "null", so logMessage is never
            // null here.
            String logMessage = decodeString(encodedTable[9], offset, encodedTable[93]) + exception.getMessage();

            String cacheKey = GuardState.cacheKey;
            DatabaseHandler databaseHandler = GuardState.databaseHandler;
            if (databaseHandler != null && cacheKey != null && logMessage != null) {
                databaseHandler.writeLog(cacheKey, logMessage, false);
            }

            VosLogger.logInfo(decodeString(encodedTable[105], encodedTable[0], offset | 0x20),
                    decodeString(encodedTable[36], -encodedTable[22], encodedTable[109] - 1),
                    logMessage,
                    true
            );
        } finally {
            // Runs after success or failure, so the reporter's timer field is always reset to null
            // once the task has run.
            ThreatReporter.getTimer(reporter).cancel();
            ThreatReporter.clearTimer(reporter, null);
        }
    }

    /**
     * Builds a string of 42 - 2*lengthBase bytes. The first byte is start + 32, and each later
     * byte adds the next table entry, starting at index 114 - offset, minus 2. For example,
     * lengthBase 20 gives two bytes. lengthBase must be at most 20. The bytes become chars through
     * String(byte[], int hibyte) with hibyte 0, and the result is interned.
     */
    private static String decodeString(int lengthBase, int start, int offset) {
        int value = start + 32;
        int length = 42 - lengthBase * 2;
        byte[] table = encodedTable;
        int tableIndex = 113 - offset;
        byte[] decoded = new byte[length];
        int last = length - 1;
        int position = 0;
        while (true) {
            decoded[position] = (byte) value;
            if (position == last) {
                return new String(decoded, 0).intern();
            }
            position++;
            tableIndex++;
            value = value + table[tableIndex] - 2;
        }
    }
}
