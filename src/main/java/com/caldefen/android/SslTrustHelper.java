/*
 * Creates X509 trust managers and reports certificate validation failures.
 * reportCertificateFailure can queue a dialog item and push a state update through StateNotifier,
 * then sends a local broadcast whose JSON extra holds the key alias and build number, logs it to
 * the GuardState database, and finally rethrows the original exception. Every action name, extra
 * key and log prefix comes from this class's own byte table through decodeString.
 */
package com.caldefen.android;

import android.content.Context;
import android.content.Intent;

import com.caldefen.android.internal.vguard.cache.DatabaseHandler;
import com.caldefen.android.vguard.LocalBroadcastManager;

import java.security.cert.CertificateException;

import javax.net.ssl.X509TrustManager;

import org.json.JSONObject;

public final class SslTrustHelper {

    /**
     * decodeString reads entries here both as start values and as per-character steps, so editing
     * any entry changes every string built from that part.
     */
    private static final byte[] encodedData = {68, -77, 54, 118, -17, -3, 58, -77, 6, 1, -25, 70, -56, -18, 5, -19, -2, 1, 0, 49, -74, 9, -3, -23, -2, 8, 50, -69, 4, -20, 65, -75, -3, -8, -3, -6, 2, 7, -18, 8, -11, -3, -18, 63, -42, -38, -3, 4, 1, -22, 27, -35, -8, -3, -6, 34, -25, -18, 8, -11, -3, -18, 29, -39, -2, -12, 8, 0, -6, -18, -53, -2, 9, -8, -4, -3, -23, -6, 79, -20, -18, -6, 5, -11, -4, 73, -78, -15, 78, -35, -4, 24, -28, 4, 9, -55, -24, -20, -6, -2, -1, 0, -10, 2, 66, -42, -56, -1, 10, -14, 5, -6, -4, 63, -61, 30, 0, -14, 20, -57, -35, -8, -3, -6, 79, -50, -25, -18, 8, -11, -3, -18, -20, -18, -6, 5, -11, -4, 73, -78, -15, 78, -33, 23, -28, 4, 9, -55, -24, -20, -6, -2, -1, 0, -10, 2, 66, -61, 30, 0, -14, 20, -57, -35, -8, -3, -6, 79, -50, -25, -18, 8, -11, -3, -18, -16, 2, -18, -7, 34, -29, -19, -5, 13, -11, -3, -16, 2, -18, -7, 27, -26, -16, 3, 2, 6, 1, -25, 70, -56, -18, 5, -19, -2, 1, 0, 49, -77, 10, -19, 15, -22, 9, 49, -68, 3, -19, -5, 13, -11, -3, 6, 1, -25, 70, -56, -18, 5, -19, -2, 1, 0, 49, -77, 10, -19, 15, -22, 9, 49, -45, 10, -19, 15, -22, 9, -32, 7, -5, 2, -24, 21, -18, -5, -2, -8, -18, 22, -6, -20, 10, -3, -22, 10, -4, -9, -5, 3, -4, -10, 3, -24, 10, 6, 1, -25, 70, -56, -18, 5, -19, -2, 1, 0, 49, -77, 10, -19, 15, -22, 9, 49, -74, -6, 14, -24, -6, -3, 6, -12, -13, 49, -48, 2, -18, -7, 79};

    /**
     * Not final; it feeds two decode calls, keyOffset | 0x8a as a table start and keyOffset - 1 as
     * a start value, so changing it changes those strings.
     */
    private static int keyOffset = 53;

    public static X509TrustManager newTrustManager() {
        // Both factories return a new PinningTrustManager on each call; the overload passes the
        // hostname to its constructor.
        return new PinningTrustManager();
    }

    public static X509TrustManager newTrustManagerFor(String hostname) {
        return new PinningTrustManager(hostname);
    }

    /**
     * Reports a certificate validation failure, then re-throws the
     * CertificateException so the caller can handle it.
     */
    public static void reportCertificateFailure(CertificateException cause) throws CertificateException {
        // The dialog item and state update are made only when GuardState.logEnabled is false. This
        // part is outside the try below, so an exception here propagates in place of cause.
        if (!GuardState.logEnabled) {
            DialogItem dialogItem = new DialogItem(
                    GuardState.getContext(),
                    1,
                    GuardState.keyAlias,
                    GuardState.buildNumber,
                    GuardState.encryptionKey);
            StateNotifier.getInstance().enqueue(dialogItem);

            StateNotifier.getInstance().onStateUpdate(
                    GuardState.getContext(),
                    decodeString(261, encodedData[183], encodedData[18]),
                    true);
        }

        // Notify registered local receivers.
        try {
            JSONObject reportData = new JSONObject();
            // The intent carries a boolean extra set to true and, under another key, the JSON text
            // with the key alias and build number.
            Intent broadcastIntent = new Intent(decodeString(269, encodedData[18], -encodedData[4]));
            broadcastIntent.putExtra(decodeString(217, encodedData[18], 36), true);
            reportData.put(decodeString(182, encodedData[251], encodedData[9]), GuardState.keyAlias);
            reportData.put(decodeString(171, encodedData[251], encodedData[193]), GuardState.buildNumber);
            broadcastIntent.putExtra(decodeString(keyOffset | 0x8a, encodedData[18], -encodedData[13]), reportData.toString());
            LocalBroadcastManager.getInstance(GuardState.getContext()).sendBroadcast(broadcastIntent);

            // Log to cache database.
            String cacheKey = GuardState.cacheKey;
            // Logged with true after a successful send. Any exception in the block, including a
            // JSONException from put, is logged instead with the exception text and false.
            String logMessage = decodeString(encodedData[104], keyOffset - 1, encodedData[9]) + broadcastIntent.getAction();
            DatabaseHandler databaseHandler = GuardState.databaseHandler;
            if (databaseHandler != null && cacheKey != null && logMessage != null) {
                databaseHandler.addLog(cacheKey, logMessage, true);
            }
        } catch (Exception exception) {
            String cacheKey = GuardState.cacheKey;
            String logMessage = decodeString(294, encodedData[193], encodedData[9]) + exception;
            DatabaseHandler databaseHandler = GuardState.databaseHandler;
            if (databaseHandler != null && cacheKey != null && logMessage != null) {
                databaseHandler.addLog(cacheKey, logMessage, false);
            }
        }
        // Reached on every path that gets this far, so callers always receive the original
        // CertificateException after the report.
        throw cause;
    }

    // Decodes a string from the encoded table.
    private static String decodeString(int numBytes, int consVal, int rollKey) {
        // Rebuilds a string of rollKey + 9 characters: the first char is 118 - consVal, and each
        // later one is the previous value minus encodedData[numBytes + 4] minus 5, with numBytes
        // going up by one per character. For example, rollKey 1 gives 10 characters read over
        // entries numBytes + 4 to numBytes + 12.
        consVal = 118 - consVal;
        byte[] buffer = new byte[rollKey + 9];
        int pos = 0;
        while (true) {
            int next = pos + 1;
            buffer[pos] = (byte) consVal;
            if (next == buffer.length) {
                // Bytes become chars with a zero high byte, and the result is interned, so equal
                // decodes share one instance.
                return new String(buffer, 0).intern();
            }
            consVal = (consVal - encodedData[numBytes + 4] - 5);
            pos = next;
            numBytes++;
        }
    }
}
