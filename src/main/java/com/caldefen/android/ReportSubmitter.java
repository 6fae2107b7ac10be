/*
 * Callback whose three hooks each write a true flag for the session id under a decoded marker in
 * GuardState's database handler, when one exists, and log an info entry whose message is that same
 * marker before handing off to DeviceInfoReporter. onStart also stores a fixed preference pair and
 * sends a device request built from the reporter's device info and hash. onProgress forwards the
 * stored hashes and threat lists together with the count it receives. onFinish fetches app info
 * and posts it, while the constructor only stores the arguments that these hooks read later.
 */
package com.caldefen.android;

import android.content.Context;

import com.caldefen.android.internal.vguard.cache.DatabaseHandler;
import com.caldefen.android.internal.vguard.secure.preference.SecurePreferences;

import java.util.List;

/**
 * Callback that records each outcome in the local database and the log before handing over to
 * {@link DeviceInfoReporter}.
 */
public final class ReportSubmitter implements Callback {
    private DeviceInfoReporter reporter;
    private String sessionId;
    private String oldHash;
    private String newHash;
    /**
     * Both lists are only forwarded to DeviceInfoReporter.reportThreat from onProgress, so changes
     * their owner makes before that call are seen there.
     */
    private List newThreats;
    private List allThreats;
    private Context context;

    public ReportSubmitter(DeviceInfoReporter reporter,
                    String sessionId,
                    String oldHash,
                    String newHash,
                    List newThreats,
                    List allThreats,
                    Context context) {
        this.reporter = reporter;
        this.sessionId = sessionId;
        this.oldHash = oldHash;
        this.newHash = newHash;
        this.newThreats = newThreats;
        this.allThreats = allThreats;
        this.context = context;
    }

    @Override
    public final void onProgress(int aggregateCount) {
        String sessionId = this.sessionId;
        byte[] table = encodedTable;
        String marker = decodeString(-table[72], table[27], table[80]);
        DatabaseHandler db = GuardState.databaseHandler;
        // The flag is stored only when a handler has been set on GuardState and a session id was
        // given; otherwise this step is skipped, and logging and reporting still run.
        if (db != null&&sessionId!=null&&marker!=null){
            db.storeValue(sessionId,marker,true);
        }
        int start = -table[18];
        // All three hooks decode the source with the same arguments, so their log entries share
        // one source text and differ only in the marker passed as the message.
        VosLogger.logInfo(decodeString(table[5], start, start | 0xa0), DeviceInfoReporter.getClassName(), decodeString(-table[72], table[27], table[80]), true);

        // Unlike onStart, onProgress and onFinish have no try block, so an exception from the
        // database store or the report propagates to the caller.
        DeviceInfoReporter.reportThreat(oldHash, newHash, aggregateCount, newThreats, allThreats, context);
    }

    @Override
    public final void onFinish() {
        // App info is fetched before the flag and the log entry, and it is posted last with the
        // flag true.
        AppInfo2 appInfo = DeviceInfoReporter.getAppInfo(this.reporter, context);
        String sessionId = this.sessionId;
        byte[] table = encodedTable;
        String marker = decodeString(62, table[27], table[27] | 0x72);
        DatabaseHandler db  = GuardState.databaseHandler;
        if (db != null&&sessionId!=null&&marker!=null){
            db.storeValue(sessionId,marker,true);
        }

        int start = -table[18];
        VosLogger.logInfo(decodeString(table[5], start, start | 0xa0), DeviceInfoReporter.getClassName(), decodeString(62, table[27], table[27] | 0x72), true);
        DeviceInfoReporter.postAppInfo(this.reporter, true, appInfo, context);
    }

    @Override
    public final void onStart() {
        // Every step sits in one try block whose catch ignores all exceptions, so a failure in the
        // store, the preference write or the device request ends onStart quietly and skips the
        // steps after it.
        try {
            String sessionId = this.sessionId;
            byte[] table = encodedTable;
            String marker = decodeString(-table[72], table[27], table[27] | 0xb3);
            DatabaseHandler db = GuardState.databaseHandler;
            if (db != null&&sessionId!=null&&marker!=null){
                db.storeValue(sessionId,marker,true);
            }
            int start = -table[18];
            VosLogger.logInfo(decodeString(table[5], start, start | 0xa0), DeviceInfoReporter.getClassName(), decodeString(-table[72], table[27], table[27] | 0xb3), true);
            // With size 178, size & 0x7f is 50, so the key is 51 characters long; the same fixed
            // key and value pair is written on every start.
            SecurePreferences.getInstance(context).put(decodeString(size & 0x7f, table[50], table[31]), decodeString(table[27], table[88], size - 2));

            DeviceInfo2 deviceInfo = DeviceInfoReporter.getDeviceInfo(reporter);
            String deviceHash = DeviceInfoReporter.getDeviceHash(reporter);
            String payload = DeviceInfoReporter.createDeviceRequest(reporter, deviceHash, deviceInfo);
            DeviceInfoReporter.sendDeviceInfo(reporter, true, payload, context);
        } catch (Exception ignored) {
        }
    }
    private static final byte[] encodedTable ={
            110, 43, 23, 19, -11, 3, 64, -71, 74, -61, 7, -19, 76, -71, 74, -57, -13, 21, -16,
            15, 55, -68, 15, -8, 11, 6, -4, 0, -16, 14, 7, -1, 7, -9, -4, 9, -8, 17, -19, -1, 19, 1, -1, -13, 1, 21,
            -16, -1, 14, 0, 8, -20, 20, -5, -5, 12, 12, -4, -9, 4, 2, 6, -9, 15, 70, -47, -30, -3, 0, 85, -85, 74, -65,
            -3, 58, 27, -79, 2, -3, 0, 49, -28, -18, 20, 15, -37, 12, 12, 33, -36, 4, 3, -7, 21, 5, 52, -78, 2, 29, -18,
            -11, -3, 17, -13, 0, 33, -19, -9, 14, 5, -18, 44, -36, 9, -8, 29, -37, 12, 12, -5, 12, 12, -4, -9, 4, 2, 6,
            -9, 15, 70, -47, -30, -3, 0, 85, -85, 74, -65, -3, 58, 27, -79, 2, -3, 0, 49, -28, -18, 20, 15, -37, 12, 12,
            33, -36, 4, 3, -7, 21, 5, 52, -78, 2, 29, -18, -11, -3, 17, -13, 0, 52, -46, 1, 40, -36, 9, -8, 29, -37, 12,
            12, -15, 3, -12, -5, 12, 12, -4, -9, 4, 2, 6, -9, 15, 70, -47, -30, -3, 0, 85, -85, 74, -65, -3, 58, 27,
            -79, 2, -3, 0, 49, -28, -18, 20, 15, -37, 12, 12, 33, -36, 4, 3, -7, 21, 5, 52, -78, 2, 29, -18, -11, -3,
            17, -13, 0, 49, -32, -16, 14, 7, -1, 29, -36, 9, -8, 29, -37, 12, 12};
    private static int size = 178;

    // Builds lastIndex + 1 characters, each derived from the previous one and the table entry after offset.
    private static String decodeString(int lastIndex, int start, int offset) {
        // The first value is 115 - start * 2, and each later one subtracts table[index] and adds
        // 1, with index bumped from offset + 4 before use. lastIndex must be 0 or more, e.g.
        // lastIndex 0 yields a single character and reads no table entry.
        byte[] table = encodedTable;
        int value = 115 - start * 2;
        int length = lastIndex + 1;
        int index = offset + 4;
        byte[] bytes = new byte[length];
        int last = length - 1;
        int pos = 0;
        while (true) {
            bytes[pos] = (byte) value;
            index++;
            if (pos == last) {
                return new String(bytes, 0).intern();
            }
            pos++;
            value = value - table[index] + 1;
        }
    }
}
