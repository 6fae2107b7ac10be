/*
 * Handles every VTrackResponseHandler callback by recording a status message decoded from
 * encodedStrings in two places: the GuardState.databaseHandler log under the current session key,
 * and VosLogger.logInfo under a decoded tag and label. Each callback reads
 * VGuardImpl.getSessionKey() first, and the database write happens only when that key and the
 * handler are non-null; the VosLogger call happens in every case. Only onThreatReportResponse uses
 * the response text, appending it to its message. The other five log the same text whatever the
 * server returned.
 */
package com.caldefen.android;

import com.caldefen.android.internal.vguard.cache.DatabaseHandler;
import com.caldefen.android.internal.vguard.webservice.VTrackResponseHandler;
import app.util.TextUtil;

public final class ResponseRouter implements VTrackResponseHandler {
    private static final byte[] encodedStrings = {52, 21, 31, -103, -30, -3, 0, 85, -85, 74, -65, -3, 58, 27, -76, 26, -19, -9, 14, 5, -2, 28, -36, -5, 16, -6, 1, 27, -18, -13, 44, -24, -12, 11, -7, 8, -12, 83, -78, 2, 28, -21, 3, -6, 14, -18, 0, 4, 14, 20, -18, -13, 4, 2, 2, -4, 15, 44, -30, -3, 0, 85, -85, 74, -65, -3, 58, 27, -76, 26, -19, -9, 14, 5, -2, 28, -36, -5, 16, -6, 1, 27, -18, -13, 44, -24, -12, 11, -7, 8, -12, 83, -78, 2, 28, -32, 20, -1, -7, -8, 3, 18, -1, -1, 20, -18, -13, 4, 2, 2, -4, 15, 44, -30, -3, 0, 85, -85, 74, -65, -3, 58, 27, -76, 26, -19, -9, 14, 5, -2, 28, -36, -5, 16, -6, 1, 27, -18, -13, 44, -24, -12, 11, -7, 8, -12, 83, -78, 2, 41, -34, -8, 6, -9, 23, -16, 14, 20, -18, -13, 4, 2, 2, -4, 15, 44, 16, -45, 21, -16, 15, 24, -19, -12, 14, -5, 3, -12, -15, 3, -12, -30, -3, 0, 85, -85, 74, -65, -3, 58, 27, -76, 26, -19, -9, 14, 5, -2, 28, -36, -5, 16, -6, 1, 27, -18, -13, 44, -24, -12, 11, -7, 8, -12, 83, -78, 2, 31, -33, 4, 10, -2, -2, 8, 20, -18, -13, 4, 2, 2, -4, 15, 44, -30, -3, 0, 85, -85, 74, -65, -3, 58, 27, -76, 26, -19, -9, 14, 5, -2, 28, -36, -5, 16, -6, 1, 27, -18, -13, 44, -24, -12, 11, -7, 8, -12, 83, -78, 2, 46, -46, 1, 5, 4, 7, 3, -18, 12, -5, 2, 29, -18, -13, 4, 2, 2, -4, 15, 44, -30, -3, 0, 85, -85, 74, -65, -3, 58, 27, -76, 26, -19, -9, 14, 5, -2, 28, -36, -5, 16, -6, 1, 27, -18, -13, 44, -24, -12, 11, -7, 8, -12, 83, -78, 2, 27, -19, -9, 14, 5, -18, 35, -18, -10, 2, -2, -1, 35, -18, -13, 4, 2, 2, -4, 15, 44};
    private VGuardImpl delegate;

    public ResponseRouter(VGuardImpl vGuardImpl) {
        this.delegate = vGuardImpl;
    }

    // Decodes a string from the encoded table
    private static String decodeString(int charSeed, int keyOffset, int lengthOffset) {
        // The output has 58 - lengthOffset bytes and starts at 86 - 3*charSeed. Each later byte
        // adds 1 - table[position] to the previous one, reading from index keyOffset + 4 upward.
        int length = 58 - lengthOffset;
        byte[] table = encodedStrings;
        int current = 86 - (charSeed * 3);
        int position = keyOffset + 4;
        byte[] out = new byte[length];
        int count = 0;
        while (true) {
            int next = count + 1;
            out[count] = (byte) current;
            if (next == length) {
                return new String(out, 0).intern();
            }
            current += -table[position] + 1;
            position++;
            count = next;
        }
    }

    @Override // com.caldefen.android.internal.vguard.webservice.VTrackResponseHandler
    public final void onApplicationResponse(String response) {
        // A null session key skips the database log but not the VosLogger call below.
        String sessionKey = VGuardImpl.getSessionKey();
        byte[] table = encodedStrings;
        // table[39] is 2 and table[26] is 1, so this reads from index 233 and yields 57 bytes.
        String message = decodeString(table[39], 229, table[26]);
        DatabaseHandler handler = GuardState.databaseHandler;
        // GuardState.databaseHandler is a static field read afresh on each callback, so a handler
        // assigned after this router was built is still used.
        if (handler != null && sessionKey != null && message != null) {
            handler.addLog(sessionKey, message, true);
        }
        // The tag and label arguments are identical in all six callbacks; only the third logInfo
        // argument changes.
        String tag = decodeString(table[26], 174, 54);
        // table[6] is 0, so seed | 162 is 162 and the label is read from index 166.
        byte seed = table[6];
        // The message is decoded a second time; because equal text is interned, both calls return
        // the same String instance.
        VosLogger.logInfo(tag, decodeString(seed, seed | 162, -table[167]), decodeString(table[39], 229, table[26]), true);
    }

    @Override // com.caldefen.android.internal.vguard.webservice.VTrackResponseHandler
    public final void onFirmwareResponse(String response) {
        String sessionKey = VGuardImpl.getSessionKey();
        byte[] table = encodedStrings;
        // Same scheme with keyOffset 109 and its own length offset, selecting a different slice of
        // the table.
        String message = decodeString(table[39], 109, table[47]);
        DatabaseHandler handler = GuardState.databaseHandler;
        if (handler != null && sessionKey != null && message != null) {
            handler.addLog(sessionKey, message, true);
        }
        String tag = decodeString(table[26], 174, 54);
        byte seed = table[6];
        VosLogger.logInfo(tag, decodeString(seed, seed | 162, -table[167]), decodeString(table[39], 109, table[47]), true);
    }

    @Override // com.caldefen.android.internal.vguard.webservice.VTrackResponseHandler
    public final void onProfileResponse(String response) {
        String sessionKey = VGuardImpl.getSessionKey();
        byte[] table = encodedStrings;
        // keyOffset 177 selects yet another slice of the table for this callback's message.
        String message = decodeString(table[39], 177, table[19]);
        DatabaseHandler handler = GuardState.databaseHandler;
        if (handler != null && sessionKey != null && message != null) {
            handler.addLog(sessionKey, message, true);
        }
        String tag = decodeString(table[26], 174, 54);
        byte seed = table[6];
        VosLogger.logInfo(tag, decodeString(seed, seed | 162, -table[167]), decodeString(table[39], 177, table[19]), true);
    }

    @Override // com.caldefen.android.internal.vguard.webservice.VTrackResponseHandler
    public final void onSignatureResponse(String response) {
        String sessionKey = VGuardImpl.getSessionKey();
        byte[] table = encodedStrings;
        // table[6] is 0, so this message is read from index 4.
        String message = decodeString(table[39], table[6], table[42]);
        DatabaseHandler handler = GuardState.databaseHandler;
        if (handler != null && sessionKey != null && message != null) {
            handler.addLog(sessionKey, message, true);
        }
        String tag = decodeString(table[26], 174, 54);
        byte seed = table[6];
        VosLogger.logInfo(tag, decodeString(seed, seed | 162, -table[167]), decodeString(table[39], table[6], table[42]), true);
    }

    @Override // com.caldefen.android.internal.vguard.webservice.VTrackResponseHandler
    public final void onStacktraceResponse(String response) {
        String sessionKey = VGuardImpl.getSessionKey();
        byte[] table = encodedStrings;
        byte messageSeed = table[39];
        // messageSeed is 2, so keyOffset is 2 | 52 = 54, reading starts at index 58, and
        // lengthOffset 2 gives 56 bytes.
        String message = decodeString(messageSeed, messageSeed | 52, table[39]);
        DatabaseHandler handler = GuardState.databaseHandler;
        if (handler != null && sessionKey != null && message != null) {
            handler.addLog(sessionKey, message, true);
        }
        String tag = decodeString(table[26], 174, 54);
        byte labelSeed = table[6];
        String label = decodeString(labelSeed, labelSeed | 162, -table[167]);
        byte logSeed = table[39];
        VosLogger.logInfo(tag, label, decodeString(logSeed, logSeed | 52, table[39]), true);
    }

    @Override // com.caldefen.android.internal.vguard.webservice.VTrackResponseHandler
    public final void onThreatReportResponse(String response) {
        String sessionKey = VGuardImpl.getSessionKey();
        StringBuilder sb = new StringBuilder();
        byte[] table = encodedStrings;
        // The decoded prefix and the raw response are joined through TextUtil.appendTwoStrings.
        // The null check on message guards the database write if that call returns null.
        String message = TextUtil.appendTwoStrings(sb, decodeString(table[39], 285, table[6]), response);
        DatabaseHandler handler = GuardState.databaseHandler;
        if (handler != null && sessionKey != null && message != null) {
            handler.addLog(sessionKey, message, true);
        }
        String tag = decodeString(table[26], 174, 54);
        byte seed = table[6];
        // A fresh StringBuilder is used, so the logged text is built independently of the one
        // stored above.
        VosLogger.logInfo(tag, decodeString(seed, seed | 162, -table[167]), TextUtil.appendTwoStrings(new StringBuilder(), decodeString(table[39], 285, table[6]), response), true);
    }
}
