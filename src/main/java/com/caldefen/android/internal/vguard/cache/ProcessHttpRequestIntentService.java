/*
 * Sends queued HTTP requests from a background job, choosing one of three synchronous web-service
 * calls for each request by its type string. enqueueWork schedules the job only while no pass is
 * marked running. onHandleWork reads a saved timestamp from SecurePreferences and stops early
 * unless the cooldown has passed. It then loops over requests from GuardState.databaseHandler
 * until the queue is empty, sending is stopped, the network drops, or failures exceed
 * maxNetworkRetryTime. Running out of retries saves the current time, which makes the next pass
 * within two minutes return at once; the static flags and limit are shared by every caller.
 */
package com.caldefen.android.internal.vguard.cache;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import androidx.core.app.JobIntentService;
import androidx.core.app.VKJobIntentService;

import com.caldefen.android.ApplicationResponseHandler;
import com.caldefen.android.GuardState;
import com.caldefen.android.StacktraceResponseHandler;
import com.caldefen.android.ThreatReportResponseHandler;
import com.caldefen.android.VosLogger;
import com.caldefen.android.internal.vguard.secure.preference.SecurePreferences;
import com.caldefen.android.internal.vguard.util.Utility;
import com.caldefen.android.internal.vguard.webservice.VTrackWebService;
import com.caldefen.android.vguard.VGException;

import app.util.TextUtil;

import java.io.IOException;
import java.util.List;

public class ProcessHttpRequestIntentService extends VKJobIntentService {
    /**
     * Volatile because another thread clears it through setShouldContinue; the worker checks it
     * before each fetch or resend, so a send already in progress finishes first.
     */
    public static volatile boolean shouldContinue = true;
    /**
     * Set by onHandleWork once the cooldown check passes and cleared when the fetch loop ends
     * without a request; enqueueWork schedules nothing while it is true.
     */
    public static volatile boolean isRunning = false;
    /**
     * Counts failures of the current request within one pass; it is reset to 0 when a pass starts
     * and after each send that completes without an exception.
     */
    private volatile int retryCount;
    /**
     * The inner loop runs while retryCount <= this value, so with the default 2 the third failure
     * (retryCount 3) ends the pass and saves the cooldown timestamp.
     */
    private static int maxNetworkRetryTime = 2;
    /**
     * Assigned in onHandleWork before the first read, so the timestamp helpers see null only if
     * called earlier.
     */
    private SecurePreferences preferences;
    /**
     * Returns the saved timestamp in milliseconds, or 0 when preferences are null, the value is
     * missing or empty, or parsing throws; 0 makes isCooldownElapsed return true.
     */
    private long getLastRunTimestamp() throws VGException {
        String savedTimestamp = null;
        long lastTime = 0l;
        try {
            if (preferences != null) {
                savedTimestamp = preferences.get(
                        decodeString(encodedStrings[401], 174, encodedStrings[29]));
            }
            if (savedTimestamp != null && savedTimestamp.length() > 0) {
                lastTime = Long.valueOf(savedTimestamp);
            }
        } catch (Exception e) {
            // Exceptions are swallowed unless the message equals one fixed text; that case is
            // rethrown as VGException, which onHandleWork catches and ends the job silently.
            if (decodeString(encodedStrings[69], 408, encodedStrings[7]).equals(e.getMessage())) {
                throw new VGException(e);
            }
        }
        return lastTime;
    }
    private static final byte encodedStrings[] = new byte[]{90, 114, 125, 37, 35, -2, -11, 3, 15, 1, -42, 45, 1, -3, -29, 20, 13, 5, -15, 15,
            2, -42, 38, 7, -14, 10, 7, -32, 19, 14, 5, -12, -5, 3, -12, 13, 5, -15, 15, 2, -83, 78, -43, 52, 1, -14, 9,
            4, 5, -48, 45, 7, -6, 7, -57, -25, 32, 5, 2, -83, 83, -12, 12, 0, 4, 3, -83, 66, 3, 18, -10, 14, -20, 20,
            -10, 7, 0, -77, 53, 21, 11, -12, -3, 20, -83, 74, 6, -77, 67, 0, 3, 9, 8, -2, 7, -6, -9, -67, 70, 14, 1, -2,
            4, -55, -25, 31, 14, -77, 79, 2, 6, -83, 71, 0, 16, -16, 6, -71, 69, -2, 20, -18, -64, 24, 16, 4, -7, 4, -6,
            -74, 86, -6, -12, 22, -20, 9, 4, -10, 2, 11, -6, -68, 80, 4, -81, 55, -40, 35, 5, -50, 73, -6, 19, -82, 84,
            2, -4, 2, 1, -10, 0, -55, -11, 81, 0, 5, 2, -3, 0, 0, -8, -68, 81, 3, -2, -11, 3, 15, 1, -9, 6, -6, -70, 83,
            -12, 13, 5, -15, 15, 2, 0, -68, 1, 1, 24, 16, 4, -7, 4, -6, -13, 14, 5, -12, -5, 3, -68, 74, 11, -82, 83, 4,
            -6, 1, -4, 6, -6, -58, -11, 84, -7, -1, 8, -79, 74, 12, -69, 1, 1, -12, 13, 5, -15, 15, 2, -83, 42, -4, -9,
            26, 6, 3, -17, 1, 3, 15, 1, -12, 16, -8, -75, 66, 20, 1, -14, 9, 4, 5, 0, -82, 83, -12, -3, 3, 6, -2, 0,
            -67, 78, -11, 24, -87, 66, 12, 1, 4, 9, -17, 0, -53, 1, 35, -2, -11, 3, 15, 1, -42, 45, 1, -3, -29, 20, 13,
            5, -15, 15, 2, -42, 38, 7, -14, 10, 7, -32, 19, 14, 5, -12, -5, 3, 11, 0, -37, 26, 14, -9, 9, -6, -13, 25,
            4, -6, -74, 81, -14, 18, 1, -12, 10, 7, -83, 71, -4, 9, 4, -6, 0, -67, 88, -13, 12, -11, -71, 70, 20, -20,
            3, 12, 5, -10, 7, 0, -51, -13, 14, 5, -12, -5, 3, -68, 74, 11, -82, 79, 2, 6, -83, 83, 4, -6, 1, -4, 6, -6,
            -58, -11, 66, 4, 1, -67, 85, -4, -78, 82, 5, -15, 17, -15, -54, 1, 1, 0, 16, -16, 6, -71, 79, -8, 19, -86,
            75, 6, -12, -65, 42, -4, -9, -25, 3, 18, -10, 14, -20, 20, -10, 7, 0, -12, 14, -9, 17, -11, 11, -12, -3, 20,
            0, -51, 33, 22, 6, -8, -10, -39, 46, 10, -3, 0, 78, -43, 52, 1, -14, 9, 4, 5, -48, 45, 7, -6, 7, -57, 32, 5,
            2, -83, 34, 48, 1, -3, -2, -5, -1, 20, -10, 7, 0, 7, -83, 74, 6, -77, 67, 0, 3, 9, 8, -2, 7, -6, -9, -67,
            70, 14, 1, -2, 4, -55, -25, 24, 16, 4, -7, 4, -6, -74, 66, 22, -20, 9, 4, -10, 2, 11, -6, -56, -11, 81, 3,
            -2, -11, 3, 15, 1, -9, 6, -6, -70, 83, -12, 13, 5, -15, 15, 2, 0, -68, 1, 1, 2, -18, 3, 9, 10, -1, -16, 3,
            3, -1, 1, 4, 4, 20, 15, -13, 16, 1, -10, 6, -6, -70, 71, -4, 9, 4, -6, 0, -67, 66, 20, 1, -14, 9, 4, 5, 0,
            -82, 68, 13, 7, -6, 7, -14, 14, -67, 1, 32, 5, 2, -83, 84, 2, -18, 3, 9, -61, 72, -1, -16, 3, 3, -68, 74, 6,
            -77, 67, 0, 3, 9, -3, 12, -2, 7, -6, -9, -67, 70, 14, 1, -2, 4, -55, -25, -13, 16, -38, 21, 24, -14, 5, 9,
            -7, -30, 24, 16, 4, -7, 4, -6, -24, 20, 16, -1, 8, -36, 22, 5, -7, -68, 71, 10, 4, -81, 49, 35, -2, -11, 3,
            15, 1, -42, 45, 1, -3, -29, 20, 13, 5, -15, 15, 2, -42, 38, 7, -14, 10, 7, -32, 19, 14, 5, -12, -5, 3, -42,
            -25, -12, 13, 5, -15, 15, 2, -83, 67, 14, -10, 22, -88, 74, 11, -82, 70, 9, 4, 5, 6, -76, -11, 69, 2, 8, -6,
            16, -14, 0, -67, 74, 12, -69, 38, 11, -17, 2, 11, -6, 0, -67, 85, -10, 5, -7, -68, 81, -10, 14, -8, 7, -10,
            -67, 73, -6, 19, -82, 70, 20, -7, -6, 10, -12, 0, -53, 1, -12, 13, 5, -15, 15, 2, -83, 37, -1, -33, 74, 11,
            -82, 70, 9, 4, 5, 6, -76, -11, 82, 5, -11, 12, -10, 6, -6, -56, 1, -13, -5, 21, -25, 6, 6, 11, -19, 20, -12,
            13, -17, 22, -10, 5, -7, 38, 11, -17, 2, 11, -6, 0, -67, 85, -10, 5, -7, -68, 81, -10, 14, -8, 7, -10, -67,
            84, 2, -10, 4, 1, -75, 74, 6, -77, 81, 3, -2, -11, 3, 15, 1, -68, 1, 0, -37, 26, 14, -9, 9, -6, -27, 38, 7,
            -14, 10, 7, 26, 6, 3, -17, 1, 3, 15, 1, -12, 16, -8, -75, 66, 20, 1, -14, 9, 4, 5, 0, -82, 73, -6, 19, -82,
            83, -12, -3, 3, 6, -2, 0, -67, 78, -11, 24, -87, 66, 12, 1, 4, 9, -17, 0, -53, -13, 70, 20, -14, 12, -10, 6,
            -6, -56, 1, 16, 1, -3, -2, -5, -1, 20, -10, 7, 0, -46, 33, 22, 6, -8, -10, -39, 46, 10, -3, 0, -12, 13, 5,
            -15, 15, 2, -83, 78, -43, 52, 1, -14, 9, 4, 5, -48, 45, 7, -6, 7, -83, 83, -12, -3, 3, 6, -71, 78, -11, 24,
            -87, -11, 20, 9, 3, 8, -12, 6, -6, -70, 83, -12, 13, 5, -15, 15, 2, 0, -82, 75, 6, -12, -65, 85, -11, -6,
            20, -83, 69, 12, -9, 15, -4, -70, 78, -83, 78, -11, 20, -16, 6, -59, -11, 80, 4, -81, 74, 11, -82, 70, 9, 4,
            5, 6};
    /**
     * Combined with literals into decodeString's digit argument; for example 201 | 546 is 747 and
     * 201 + 3 is 204.
     */
    private static int stringOffset = 201;
    /**
     * Builds length + 2 bytes: the first is seed + 32, and each next byte adds (table entry - 1)
     * to the previous one, reading entries from index 947 - digit upward. length must be at least
     * -1, and 946 - digit + length + 1 must stay inside the table, or an array exception is
     * thrown.
     */
    private static String decodeString(int seed, int digit, int length) {
        byte[] encryptedBytes = encodedStrings;
        int index1 = 946 - digit;
        int index2 = 2;
        int packageLen = length + index2;
        byte[] decodedBytes = new byte[packageLen];
        int idx = 0;
        int oldKey = seed + 32;
        while (true) {
            int newKey = oldKey;
            decodedBytes[idx++] = (byte) newKey;
            // The check comes after the store and before the table read, so a packageLen of 1
            // returns one byte and reads no table entry.
            if (idx == packageLen)
                break;
            int channel = encryptedBytes[++index1] - 1;
            oldKey = newKey + channel;
        }
        String returnValue;
        // This String constructor with high byte 0 maps each byte to the char (b & 0xff), with no
        // charset lookup.
        returnValue = new String(decodedBytes, 0);
        // Interning returns one shared instance for equal results; the callers compare with
        // equals, so they do not depend on it.
        return (String) returnValue.intern();
    }
    /**
     * Unique job ID for this service.
     */
    private static final int JOBID = 1000;

    /**
     * Synchronized on the class, so concurrent callers read isRunning one at a time; the worker
     * sets the flag without this lock.
     */
    public static synchronized void enqueueWork(Context context) {

        if (!isRunning) {
            String verbose = decodeString(encodedStrings[60], 593, encodedStrings[3]);
            if (context != null) {
                // The Intent carries no extras, because onHandleWork ignores it and takes its work
                // from the database queue; JOBID is the fixed ID passed for every enqueue.
                JobIntentService.enqueueWork(context, ProcessHttpRequestIntentService.class, JOBID, new Intent(context, ProcessHttpRequestIntentService.class));
            }
        } else {
            String verbose = decodeString(encodedStrings[60], stringOffset | 546, 28);
        }
    }

    /**
     * A negative limit falls back to 2; 0 is kept and lets only one send attempt per pass, since
     * retryCount 1 already fails the loop condition.
     */
    public static void setMaximumNetworkRetryTime(int limit) {
        if (limit < 0) {
            maxNetworkRetryTime = 2;
        } else {
            maxNetworkRetryTime = limit;
        }
        String cacheKey = GuardState.cacheKey;
        String verbose = decodeString(encodedStrings[60], 333, 62) + maxNetworkRetryTime;
        DatabaseHandler databaseHandler = GuardState.databaseHandler;
        // The new limit is logged only when the shared handler and cache key are already set;
        // otherwise the limit still changes silently.
        if (databaseHandler != null && cacheKey != null && verbose != null) {
            databaseHandler.writeLog(cacheKey, verbose, false);
        }
    }

    public static void setShouldContinue(boolean shouldContinue) {
        ProcessHttpRequestIntentService.shouldContinue = shouldContinue;
    }

    @Override
    public void onHandleWork(Intent fromIntent) {
        // Holds retryCount as it was after the last fetch or resend decision; comparing it with
        // retryCount tells the loop whether to fetch a new request.
        int lastRetryCount = 0;
        HttpRequest httpRequestObject = null;
        try {
            Context context = getApplicationContext();
            if (context == null)
                return;
            preferences = SecurePreferences.getInstance(context);

            // A saved time less than 120000 ms old ends the job here, before isRunning is set, so
            // enqueueWork can schedule again.
            if (!isCooldownElapsed(getLastRunTimestamp()))
                return;

            // Each pass starts with a fresh retry budget, even if the previous pass ended by
            // running out.
            retryCount = 0;
            isRunning = true;
            DatabaseHandler databaseHandler = GuardState.databaseHandler;
            if (databaseHandler == null)
                return;

            while (true) {
                // Fetch the next queued request, or keep the current one while it is being retried
                boolean hasRequest = false;
                // retryCount == lastRetryCount, or retryCount == 0, means the previous request is
                // finished and the next one should be fetched. After a failure, retryCount is one
                // ahead of lastRetryCount, so the same request is sent again. getNextRequest must
                // return a list with at least two entries.
                while (retryCount <= maxNetworkRetryTime) {
                    if (!shouldContinue || !Utility.isNetworkAvailable(context)) {
                        String verbose = decodeString(encodedStrings[435], 824, encodedStrings[98]);
                        break;
                    }
                    if (lastRetryCount == retryCount || retryCount == 0) {
                        List requests = databaseHandler.getNextRequest();
                        // A non-null second entry counts against the retry budget. Because
                        // lastRetryCount then equals retryCount, the next pass fetches again.
                        if (requests.get(1) != null) {
                            String verbose = decodeString(encodedStrings[4], 842, encodedStrings[387]) + requests.get(1);
                            lastRetryCount = retryCount + 1;
                            retryCount = lastRetryCount;
                            continue;
                        }
                        // A null first entry means the queue is empty; the loop breaks with
                        // hasRequest false, and since retries are not exhausted no timestamp is
                        // saved.
                        if (requests.get(0) == null) {
                            String verbose = decodeString(encodedStrings[384], stringOffset + 3, -encodedStrings[14]);
                            break;
                        }
                        // The cast is outside the try below, so a first entry of another type
                        // throws ClassCastException out of onHandleWork.
                        httpRequestObject = (HttpRequest) requests.get(0);
                    }
                    // After a failure this catches lastRetryCount up to retryCount while
                    // httpRequestObject is unchanged. Trace: the send fails, so retryCount goes
                    // 0→1; the next pass skips the fetch, sets lastRetryCount to 1 and resends the
                    // same request.
                    lastRetryCount = retryCount;
                    if (httpRequestObject != null) {
                        hasRequest = true;
                        break;
                    }
                }

                if (!hasRequest) {
                    // Only a pass that ran out of retries saves the time. Stopping, losing the
                    // network or an empty queue leaves any saved value as it was.
                    if (retryCount > maxNetworkRetryTime) {
                        try {
                            preferences.put(
                                    decodeString(encodedStrings[401], 174, encodedStrings[29]),
                                    System.currentTimeMillis() + "");
                        } catch (Exception e) {
                            if (decodeString(encodedStrings[69], 408, encodedStrings[7]).equals(e.getMessage())) {
                                throw new VGException(e);
                            }
                        }
                    }
                    // The flag is cleared on this exit path, after which enqueueWork may schedule
                    // a new pass.
                    isRunning = false;
                    return;
                }

                try {
                    // TextUtils.isEmpty treats null and "" alike; such a request is deleted from
                    // the queue, and the dispatch below still runs with the same object.
                    if (TextUtils.isEmpty(httpRequestObject.payload)) {
                        String verbose = decodeString(encodedStrings[384], 270, encodedStrings[56]);
                        databaseHandler.deleteRequest(httpRequestObject);
                    }

                    VTrackWebService vTrackWebService = new VTrackWebService();
                    // The type is compared with equals, so a null type throws
                    // NullPointerException, which the catch below counts as a failed attempt.
                    String requestType = httpRequestObject.type;
                    if (requestType.equals(decodeString(-encodedStrings[404], 538, -encodedStrings[14]))) {
                        sendActivationThreatReportRequest(vTrackWebService, httpRequestObject, databaseHandler);
                    } else if (requestType.equals(decodeString(-encodedStrings[404], encodedStrings[78], encodedStrings[15]))) {
                        sendApplicationRequest(vTrackWebService, httpRequestObject, databaseHandler);
                    } else if (requestType.equals(decodeString(encodedStrings[60], 417, encodedStrings[92]))) {
                        sendStacktraceRequest(vTrackWebService, httpRequestObject, databaseHandler);
                    } else {
                        // A request of unknown type is deleted unsent, and this counts as a
                        // success for the retry counter.
                        databaseHandler.deleteRequest(httpRequestObject);
                    }
                    // After a success retryCount returns to 0, which makes the fetch condition
                    // true on the next pass even though lastRetryCount may differ.
                    if (retryCount > 0) {
                        retryCount = 0;
                    }
                } catch (Exception e) {
                    // Any exception, including those rethrown by the send methods, counts one
                    // failure; httpRequestObject is kept so the next pass resends it.
                    retryCount++;
                }
            }

        } catch (VGException e) {
            // do nothing
        }
    }

    /**
     * Returns whether at least two minutes have passed since the saved run timestamp,
     * clearing the timestamp once they have.
     */
    private boolean isCooldownElapsed(long lastRunTimestamp) throws VGException {
        // A stored value of 0 or less means no cooldown was saved, so the pass proceeds at once.
        if (lastRunTimestamp > 0) {
            // Exactly 120000 ms counts as elapsed. Example: saved at 1,000,000 and now 1,119,999
            // gives 119,999, so this returns false.
            if (System.currentTimeMillis() - lastRunTimestamp >= 120 * 1000) {
                try {
                    preferences.remove(
                            decodeString(encodedStrings[401], 174, encodedStrings[29]));
                    return true;
                } catch (Exception e) {
                    if (decodeString(encodedStrings[69], 408, encodedStrings[7]).equals(e.getMessage())) {
                        throw new VGException(e);
                    }
                }
            }
        } else {
            return true;
        }
        return false;
    }

    /**
     * Posts the payload synchronously; the response handler gets this service, the database
     * handler and the request. Failures are logged to the database and VosLogger, then rethrown.
     */
    private void sendApplicationRequest(VTrackWebService service, final HttpRequest request, final DatabaseHandler databaseHandler) throws IOException,
            VGException {
        try {
            service.postApplicationSynchronous(request.payload, new ApplicationResponseHandler(this,
                    databaseHandler, request), getApplicationContext());
        } catch (VGException|IOException e) {
            String cacheKey = GuardState.cacheKey;
            String verbose = TextUtil.appendStringAndError(new StringBuilder(), decodeString(encodedStrings[458], 494, -encodedStrings[635]), e);
            DatabaseHandler databaseHandler1 = GuardState.databaseHandler;
            if (databaseHandler1 != null && cacheKey != null && verbose != null) {
                databaseHandler1.writeLog(cacheKey, verbose, false);
            }
            VosLogger.logError(decodeString(encodedStrings[435], 753, encodedStrings[17]), decodeString(encodedStrings[458], 943, -encodedStrings[14]), TextUtil.appendStringAndError(new StringBuilder(),
                    decodeString(encodedStrings[458], 494, -encodedStrings[635]), e), false);
            // Rethrowing lets onHandleWork count the failure and retry the same request.
            throw e;
        }
    }

    private void sendStacktraceRequest(VTrackWebService service, final HttpRequest request, final DatabaseHandler databaseHandler) throws IOException,
            VGException {
        // Only VGException is caught here, so an IOException propagates without a log entry but is
        // still counted as a failure by onHandleWork.
        try {
            service.postStacktraceSynchronous(request.payload, new StacktraceResponseHandler(this,
                    databaseHandler, request), getApplicationContext());
        } catch (VGException e) {
            String cacheKey = GuardState.cacheKey;
            // Unlike the other send methods, the log text is built from the exception message
            // rather than through TextUtil.appendStringAndError.
            String verbose = decodeString(encodedStrings[458], encodedStrings[458] | 0x142, -encodedStrings[635]) + e.getMessage();
            DatabaseHandler databaseHandler1 = GuardState.databaseHandler;
            if (databaseHandler1 != null && cacheKey != null && verbose != null) {
                databaseHandler1.writeLog(cacheKey, verbose, false);
            }

            VosLogger.logError(decodeString(encodedStrings[435], 753, encodedStrings[17]), decodeString(encodedStrings[458], 943, -encodedStrings[14]), decodeString(encodedStrings[458], encodedStrings[458] | 0x142, -encodedStrings[635]) + e.getMessage(), false);
            throw e;
        }
    }

    private void sendActivationThreatReportRequest(VTrackWebService service, final HttpRequest request, final DatabaseHandler databaseHandler) throws IOException,
            VGException {
        // Handles failures the same way as sendApplicationRequest: it logs both VGException and
        // IOException, then rethrows so the retry counter advances.
        try {
            service.postActivationThreatReportSynchronous(request.payload, new ThreatReportResponseHandler(this,
                    databaseHandler, request), getApplicationContext());
        } catch (VGException|IOException e) {
            String cacheKey = GuardState.cacheKey;
            String verbose = TextUtil.appendStringAndError(new StringBuilder(), decodeString(encodedStrings[458], encodedStrings[458] | 0x34b, encodedStrings[458]), e);
            DatabaseHandler databaseHandler1 = GuardState.databaseHandler;
            if (databaseHandler1 != null && cacheKey != null && verbose != null) {
                databaseHandler1.writeLog(cacheKey, verbose, false);
            }
            VosLogger.logError(decodeString(encodedStrings[435], 753, encodedStrings[17]), decodeString(encodedStrings[458], 943, -encodedStrings[14]), TextUtil.appendStringAndError(new StringBuilder(),
                    decodeString(encodedStrings[458], encodedStrings[458] | 0x34b, encodedStrings[458]), e), false);
            throw e;
        }
    }
}
