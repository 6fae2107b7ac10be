/*
 * Runs one threat scan at a time on a background thread and reports results through the callback
 * in two batches. startScan stores a progress marker and logs; when running is false it sets it,
 * creates a single-thread executor and submits a ScanTask. The task first collects from a
 * ConfigThreatSource built from report and delivers those threats with a state update, then
 * collects from a DefaultThreatSource and delivers those. An interrupt seen after either
 * collection ends the task with an error log instead of a callback. Text constants come from two
 * byte-table decoders.
 */
package com.caldefen.android;

import android.content.Context;

import com.caldefen.android.internal.vguard.cache.DatabaseHandler;
import com.caldefen.android.internal.vguard.engine.NativeThreatsChecker;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONObject;

public final class ThreatScanner {
    /**
     * Shared between the calling thread and the worker; startScan sets it, and the worker clears
     * it when a pass ends, is interrupted or throws.
     */
    public volatile boolean running;
    /**
     * True from creating the config source until its results are delivered; the first interruption
     * check also clears it.
     */
    private volatile boolean resultReady;
    private final String tag;
    public final Context context;
    private final ThreatCallback callback;

    private DefaultThreatSource fileScanner;
    public final NativeThreatsChecker threatsChecker;
    public ExecutorService executor;
    public Future task;
    /**
     * Created on the first pass and kept, so later scans reuse the same config source and ignore
     * newer report values.
     */
    public ConfigThreatSource scanResult;

    /**
     * Read only when the config source is first created, and cleared after every config
     * collection.
     */
    public JSONObject report;

    public ThreatScanner(Context context, VGuardImpl callback) {
        // Same decoded value that startScan passes as the second logging argument.
        tag = decodeScannerString(38, 3, 11);
        this.context = context;
        this.callback = callback;
        this.threatsChecker = new NativeThreatsChecker();
        this.running = false;
        this.resultReady = false;
    }

    public final void startScan() {
        String cacheKey = GuardState.cacheKey;
        String finalizeState = decodeScannerString(8, 32, 14);
        //store the state in the cache
        DatabaseHandler databaseHandler = GuardState.databaseHandler;
        if(databaseHandler != null && cacheKey != null && finalizeState != null) {
            databaseHandler.put(cacheKey,finalizeState,true);
        }

        VosLogger.logInfo(decodeScannerString(41,0,19),decodeScannerString(38,3,11),decodeScannerString(8,32,14),true);
        // A call while a scan is marked running submits nothing; since the worker clears the flag
        // when it finishes, the next call gets a fresh executor and task.
        if (!running) {
            running = true;
            executor = Executors.newSingleThreadExecutor();
            task = executor.submit(new ScanTask());
        }
        // shutdown lets the submitted task run to completion but makes the executor refuse new
        // work, so each scan gets its own executor; when nothing was submitted it applies to the
        // executor from the earlier call.
        executor.shutdown();
    }
    public final class ScanTask implements Runnable {
        private ScanTask() {
        }

        @Override
        public final void run() {
            // Any exception ends the task quietly. running is then cleared, so a later startScan
            // call can submit a new task.
            try {
                while (running) {
                    if (scanResult == null) {
                        scanResult = new ConfigThreatSource(context, threatsChecker, report);
                        resultReady = true;
                    }

                    ArrayList<ThreatInfo> configThreats = new ArrayList<>(scanResult.collect());
                    report = null;

                    // Interruption, for example from task.cancel(true), is only noticed here and
                    // at the second check, after each collect returns; the config results just
                    // gathered are dropped without a callback.
                    if (Thread.currentThread().isInterrupted()) {
                        String cacheKey = GuardState.cacheKey;
                        String finalizeState = decodeTaskString(32,5,160);
                        //store the state in the cache
                        DatabaseHandler databaseHandler = GuardState.databaseHandler;
                        if(databaseHandler != null && cacheKey != null && finalizeState != null) {
                            databaseHandler.put(cacheKey,finalizeState,true);
                        }

                        VosLogger.logError(decodeTaskString(0,26,163), decodeTaskString(3,18,34), decodeTaskString(32,5,160),true);
                        running = false;
                        resultReady = false;
                        return;
                    }

                    // Config results are delivered before the file sources run, so the callback
                    // receives them even if a later step is interrupted.
                    callback.onThreatsFound(configThreats,decodeTaskString(33,6,23));
                    resultReady = false;
                    StateNotifier.getInstance().onStateUpdate(context,decodeTaskString(25,18,136),true);

                    if (fileScanner == null) {
                        fileScanner = new DefaultThreatSource(context,threatsChecker);
                    }

                    ArrayList<ThreatInfo> fileThreats = new ArrayList<>(fileScanner.collect());

                    // By now the config results have been delivered, so only the file results are
                    // dropped; resultReady is already false.
                    if (Thread.currentThread().isInterrupted()) {
                        String cacheKey = GuardState.cacheKey;
                        String finalizeState = decodeTaskString(32,5,96);
                        //store the state in the cache
                        DatabaseHandler databaseHandler = GuardState.databaseHandler;
                        if(databaseHandler != null && cacheKey != null && finalizeState != null) {
                            databaseHandler.put(cacheKey,finalizeState,true);
                        }

                        VosLogger.logError(decodeTaskString(0,26,163), decodeTaskString(3,18,34), decodeTaskString(32,5,96),true);
                        running = false;
                        return;
                    }

                    // running is cleared before the callback, so the loop ends after this pass and
                    // a startScan made from inside the callback can begin a new scan.
                    running = false;
                    callback.onThreatsFound(fileThreats,decodeTaskString(33,8,0));
                    StateNotifier.getInstance().onStateUpdate(context,decodeTaskString(25,20,43),true);
                }
            } catch (Exception ignore) {
                running = false;
            }
        }

        private static final byte[] TASK_DATA;

        static {
            byte[] array_relative_mapping = { 87, 77, 66, 73, -19, -1, -16, 13, -1, -16, 49, 23, -79, 4, -20, 14, -10, 73, -20, 14, -76, -8, -9, 12, -16, -3, -6, 2, -7, 12, -2, 56, -62, 55, -48, -24, 9, -13, 10, 1, -22, -2, 13, -1, -16, 75, -76, -8, -9, 12, -16, -3, -6, 2, -7, 12, -2, 65, -68, -8, -17, 12, -16, 79, -47, -28, -20, 14, -10, 73, -20, 13, -1, -16, 49, 23, -79, 4, -20, 14, -10, 73, -22, 16, -76, -8, -9, 12, -16, -3, -6, 2, -7, 12, -2, 13, -1, -16, 75, -76, -8, -9, 12, -16, -3, -6, 2, -7, 12, -2, 65, -68, -8, -17, 12, -16, 79, -47, -28, -20, 14, -10, 73, -22, 54, -47, -24, 9, -13, 10, 1, -22, -2, 12, -49, 17, -20, 11, 28, -44, 4, -5, -8, 6, 9, -13, 10, 1, -22, 31, -22, -17, 0, -2, -2, -8, 11, 30, -40, 5, -14, -6, 5, 24, 24, -30, 23, 9, -13, 10, 1, -22, 31, -22, -17, 0, -2, -2, -8, 11, 30, -40, 5, -14, -6, 5, 24, 22 };
            TASK_DATA = array_relative_mapping;
        }

        // Decodes an obfuscated string from TASK_DATA
        private static String decodeTaskString(int valueKey, int lengthKey, int indexKey) {
            // Builds 30 - lengthKey bytes starting from valueKey + 83; each next byte is the
            // previous minus TASK_DATA[index] minus 3, with index starting at 167 - indexKey. For
            // (33,8,0) that gives 22 bytes reading entries 167 through 187.
            byte[] out = new byte[30 - lengthKey];
            int pos = 0;
            int current = valueKey + 83;
            int index = 167 - indexKey;
            while (true) {
                out[pos] = (byte) current;
                if (pos == out.length - 1)
                    return (new String(out, 0)).intern();
                current = current - TASK_DATA[index] - 3;
                ++index;
                ++pos;
            }
        }
    }


    /**
     * Public, so code outside this class can read or change the table that decodeScannerString
     * works from.
     */
    public static final byte[] SCANNER_DATA;

    static {
        byte[] array_relative_mapping = { 37, -123, -55, 30, 1, 7, 1, 2, 9, -3, 9, 73, -81, 18, 4, -11, -14, 4, -11, 17, -44, 22, -15, 16, 33, -39, 9, 0, -3, 11, 18, 4, -11, 54, 28, -81, 18, 4, -11, 80, -65, 4, -11, 13, 0, -5, 2, 9, 3, 1, 21, -15, 0, 35, -14, 4, -11, -8, 34, -14, 4, -11, 42, -45, 3, 1, 5, 15, 36, -28, -11, 13, 0, -5, 2, 9, 3, 44, 28 };
        SCANNER_DATA = array_relative_mapping;
    }
    // Decodes an obfuscated string from SCANNER_DATA
    public static String decodeScannerString(int indexKey, int valueKey, int lengthKey) {
        // Builds 23 - lengthKey bytes starting from valueKey + 83; each next byte is the previous
        // minus SCANNER_DATA[index] plus 2, with index starting at 57 - indexKey. The tag call
        // (38,3,11) gives 12 bytes from entries 19 through 29.
        byte[] out = new byte[23 - lengthKey];
        int pos = 0;
        int current = valueKey + 83;
        int index = 57 - indexKey;
        while (true) {
            out[pos] = (byte) current;
            if (pos == out.length - 1)
                return (new String(out, 0)).intern();
            int relShift = SCANNER_DATA[index];
            ++index;
            current = current - relShift + 2;
            ++pos;
        }
    }

}
