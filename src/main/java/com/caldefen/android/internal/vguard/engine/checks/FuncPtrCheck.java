/*
 * Runs one native check as a ThreatCollector. collect decodes a fixed message from encodedBytes
 * and writes it to the log store when GuardState has both a database handler and a cache key. It
 * then calls validateFunctionPointer and returns the instance's threat list.
 */
package com.caldefen.android.internal.vguard.engine.checks;

import com.caldefen.android.GuardState;
import com.caldefen.android.ThreatCollector;
import com.caldefen.android.internal.vguard.cache.DatabaseHandler;

import java.util.ArrayList;
import java.util.List;

public final class FuncPtrCheck implements ThreatCollector {

    /**
     * Every collect call returns this same list object, so all callers share it.
     */
    private final ArrayList threats = new ArrayList();

    private static final byte[] encodedBytes = {100, 55, -6, 61, -13, 1, 16, -75, 79, -4, 20, -14, 10, -73, 22, 10, -23, 41, 50, -4, -8, -16, 39, 1, -44, 40, 0, 1, 11, -22, -16, 41, 50, -4, -8, -16, 39, 1, -79, 70, 8, 0, 1, 11, -72, 71, 20, 0, -14, 22, -8, 9, 2, -48, -24};

    @Override
    public final List collect() {
        String cacheKey = GuardState.cacheKey;
        byte[] bytes = encodedBytes;
        // Decode the log message from encodedBytes
        int index = -bytes[5] + 4;
        // Decoding starts from a value derived from bytes[5] and runs for bytes[26] + 26 bytes;
        // each later byte adds the next table entry minus 3.
        int value = bytes[5] * 39 + 76;
        int length = bytes[26] + 26;
        byte[] decoded = new byte[length];
        int last = length - 1;
        int pos = 0;
        while (true) {
            decoded[pos] = (byte) value;
            index++;
            if (pos == last) {
                String message = new String(decoded, 0).intern();
                DatabaseHandler handler = GuardState.databaseHandler;
                if (handler != null && cacheKey != null && message != null) {
                    // The log entry is written before the native call, so it is kept even if
                    // validateFunctionPointer throws.
                    handler.addLog(cacheKey, message, true);
                }

                validateFunctionPointer();
                return this.threats;
            }
            byte delta = bytes[index];
            pos++;
            value = value + delta - 3;
        }
    }

    public final native void validateFunctionPointer();
}
