/*
 * Turns a throwable into a small JSON report and wraps it in an outer object under one key. The
 * report holds the string 2, the Android release string, text from Utility.getReportInfo, the
 * current time in milliseconds, and the root cause's stack trace cut to 1000 characters. Any
 * exception while building gives null, and toReportString passes that null through.
 */
package com.caldefen.android;

import android.os.Build;
import android.text.format.Time;

import com.caldefen.android.internal.vguard.util.Utility;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.json.JSONObject;

public final class ErrorReporter extends JSONObject {
    private static final byte[] encoded = {
            65, 50, -30, -50, 31, -21, 0, 6, 7, -4,
            -19, 0, 0, -1, -21, 0, 6, 7, -4, -19,
            0, 0, 2, -31, 13, 11, -1, -21, 0, 6,
            -25, 28, -19, 0, 0, 2, -1, 15, -15, -8,
            0, -26, 32, -13, -1, 5, -1, 15, -15, -8,
            0, -19, 19, 2, -10, 12, -1, -21, 10, 1
    };
    /**
     * Only read, as a mask for one decoder argument. Nothing here changes it.
     */
    private static int mask = 47;

    public static JSONObject buildReport(Throwable throwable) {
        try {
            JSONObject report = new JSONObject();
            Throwable root = rootCause(throwable);
            String info = Utility.getReportInfo();
            // setToNow reads the clock in the current zone, and toMillis(false) converts that back
            // to epoch milliseconds.
            Time time = new Time(Time.getCurrentTimezone());
            time.setToNow();
            long millis = time.toMillis(false);
            String release = Build.VERSION.RELEASE;
            byte versionKey = encoded[31];
            report.put(decodeString(versionKey, encoded[25], encoded[6]), Integer.toString(2));
            byte releaseKey = encoded[31];
            report.put(decodeString(releaseKey, releaseKey - 4, 3 & mask), release);
            byte infoKey = encoded[58];
            report.put(decodeString(17, infoKey, infoKey - 1), info);
            report.put(decodeString(17, encoded[6], encoded[24]), millis);
            StringWriter stringWriter = new StringWriter();
            // Only the innermost cause's trace is recorded, not the trace of the outer throwable.
            root.printStackTrace(new PrintWriter(stringWriter));
            String stackTrace = stringWriter.toString();
            // A 2500-character trace keeps its first 1000 characters, even if that cuts a line in
            // the middle.
            if (stackTrace.length() > 1000) {
                stackTrace = stackTrace.substring(0, 1000);
            }
            byte traceKey = encoded[42];
            report.put(decodeString(traceKey, encoded[52] + 1, -encoded[39]), stackTrace);
            JSONObject wrapper = new JSONObject();
            byte wrapperKey = encoded[42];
            wrapper.put(decodeString(wrapperKey, wrapperKey + 1, -encoded[39]), report);
            return wrapper;
        } catch (Exception ignored) {
            return null;
        }
    }

    public static String toReportString(Throwable throwable) {
        JSONObject report = buildReport(throwable);
        return report != null ? report.toString() : null;
    }

    // Follows the cause chain down to the innermost throwable.
    private static Throwable rootCause(Throwable throwable) {
        // Stops at a null cause, or at a throwable that names itself as its cause.
        while (true) {
            Throwable cause = throwable.getCause();
            if (cause == null || throwable == cause) {
                return throwable;
            }
            throwable = cause;
        }
    }

    // Rebuilds a string by walking the table and accumulating the stored deltas.
    private static String decodeString(int charKey, int offsetKey, int lengthKey) {
        // The first byte added is encoded[46 - offsetKey]. Each character adds the next byte plus
        // 2, and the length is lengthKey + 2.
        int index = 46 - offsetKey;
        int value = charKey + 83;
        byte[] data = encoded;
        int length = lengthKey + 2;
        byte[] chars = new byte[length];
        int last = length - 1;
        int pos = 0;
        while (true) {
            chars[pos] = (byte) value;
            if (pos == last) {
                return new String(chars, 0).intern();
            }
            byte step = data[index];
            pos++;
            value = value + step + 2;
            index++;
        }
    }
}
