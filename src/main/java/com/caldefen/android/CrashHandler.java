/*
 * Installs a process-wide uncaught exception handler that, depending on Options, either passes
 * crashes to the previous handler or records the crash time in encrypted preferences, reports it,
 * finishes the current activity, optionally restarts a chosen activity and kills the process. An
 * ActivityTracker registered at construction supplies the current activity and the foreground
 * state through the static setters, and the crash path reads that shared state. A crash less than
 * three seconds after the last recorded one goes back to the previous handler, so a crashing
 * restart cannot repeat this path without end.
 */
package com.caldefen.android;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKeys;

import com.caldefen.android.internal.vguard.webservice.VTrackWebService;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.security.GeneralSecurityException;
import java.util.Date;

import org.json.JSONObject;

public final class CrashHandler {
    @SuppressLint("StaticFieldLeak")
    private Application application;
    /**
     * Created lazily by initPrefs and stays null until a crash path first needs it.
     */
    private SharedPreferences prefs;
    /**
     * Starts true, so until an activity start is reported, a crash counts as a background one.
     */
    private boolean inBackground  = true;
    /**
     * Starts as an empty reference so get() yields null before any activity has been created.
     */
    private WeakReference activityRef = new WeakReference(null);
    private final boolean killOnCrash;
    private final boolean reportAlways;
    private final String restartActivityClass;
    private static int keyBase = 162;
    /**
     * Constructor
     * @param options set options
     */
    public CrashHandler(Options options) {
        this.killOnCrash = options.killOnCrash;
        this.reportAlways = options.reportAlways;
        this.restartActivityClass = options.activityClassName;
        var context = options.context;
        // Without a context nothing is installed, though the option flags above are still
        // recorded.
        if (context == null) {
            return;
        }
        try {
            var oldHandler = Thread.getDefaultUncaughtExceptionHandler();
            if (oldHandler != null
                    && oldHandler.getClass().getName().startsWith(decodeString(keyBase | 0x15, 327, encodedStrings[8]))) {
                // Leave an already installed handler of this kind in place.
                return;
            }
            if (oldHandler != null
                    && !oldHandler.getClass().getName().startsWith(decodeString(176 , 289, encodedStrings[8]))) {
                oldHandler.getClass().getName();
            }
            // Assigned before the handler is installed because handleException reads application.
            // If this cast throws, the catch below leaves neither the handler nor the tracker
            // registered.
            application = (Application) context.getApplicationContext();
            // The lambda captures the previous handler and the context, so every crash can still
            // be delegated to the previous handler.
            Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> handleException(oldHandler, context, thread, throwable));
            // The tracker calls back into this instance through setActivityRef and
            // setInBackground.
            application.registerActivityLifecycleCallbacks(new ActivityTracker(this));
        } catch (Exception e) {
        }
    }

    public static WeakReference setActivityRef(CrashHandler handler, WeakReference activityRef) {
        handler.activityRef = activityRef;
        // The same reference is also stored in GuardState.activityRef alongside this handler's
        // copy.
        GuardState.activityRef = activityRef;
        return activityRef;
    }

    public static boolean setInBackground(CrashHandler handler, boolean inBackground) {
        handler.inBackground = inBackground;
        return inBackground;
    }

    @SuppressLint("ApplySharedPref")
    private void saveCrashTime(Application application, long currentTime) {
        initPrefs(application);
        // commit() writes synchronously; the process is killed shortly afterwards, so an
        // asynchronous apply() might not reach storage.
        prefs.edit().putLong(decodeString(keyBase | 0x11, 659, encodedStrings[373]), currentTime).commit();
    }

    private void initPrefs(Context context) {
        if (prefs == null) {
            try {
                // Keys and values are encrypted with AES-256 under a master key from
                // MasterKeys.getOrCreate. On a security or I/O failure prefs stays null, and the
                // next call tries again.
                prefs = EncryptedSharedPreferences.create(
                        decodeString(keyBase | 0x15, 304, encodedStrings[27]),
                        MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC),
                        context,
                        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
                );
            } catch (GeneralSecurityException | IOException e) {
            }
        }
    }

    private void handleException(
            Thread.UncaughtExceptionHandler oldHandler, Context context, Thread thread, Throwable throwable) {
        // Handle the crash.
        if (killOnCrash) {
            // Load the preferences if needed
            initPrefs(application);
            // A value of -1 means no crash time has been saved yet.
            var lastCrashTime = prefs.getLong(decodeString(keyBase | 0x11, 659, encodedStrings[373]), -1);
            var currentTime = new Date().getTime();
            // Example: last crash at 10000 ms and now at 12500 ms gives 2500 < 3000, so this
            // counts as a loop. The default -1, or a stored time later than now, never does.
            boolean infiniteLoopOfCrashes = lastCrashTime <= currentTime && (currentTime - lastCrashTime) < 3000;
            // If there is no previous handler, control falls through to the finish, restart and
            // kill steps anyway.
            if (infiniteLoopOfCrashes) {
                // Pass the crash on to the previous handler.
                if (oldHandler != null) {
                    oldHandler.uncaughtException(thread, throwable);
                    return;
                }
            } else {

                /**
                 * Save current crash time to storage
                 */
                saveCrashTime(application, new Date().getTime());


                // A report is built only in the foreground unless reportAlways is set. After
                // reporting, control continues to the finish-and-kill steps below.
                if (!inBackground || reportAlways) {
                    final var presenter = new VTrackWebService();
                    final JSONObject report = ErrorReporter.buildReport(throwable);
                    if (report != null) {
                        // The report is logged and then passed to VTrackWebService.saveStacktrace
                        // together with the context given at construction.
                        VosLogger.logError(decodeString(195, 662, encodedStrings[617]), "",
                                decodeString(keyBase | 0x1c, 312, encodedStrings[70] - 1) + report,
                                false);
                        presenter.saveStacktrace(report.toString(), context);
                    }
                } else {
                    // In the background without reportAlways, the crash goes to the previous
                    // handler. With none, the activity is still finished and the process killed
                    // below.
                    if (oldHandler != null) {
                        oldHandler.uncaughtException(thread, throwable);
                        return;
                    }
                }
            }

            // finish current activity
            Activity activity = (Activity) activityRef.get();
            if (activity != null) {
                activity.finish();
                // Clear resources.
                activityRef.clear();
            }

            // TextUtils.isEmpty is true for null, so the default Options skip the restart. An
            // unknown class name is ignored.
            if (!TextUtils.isEmpty(restartActivityClass)) {
                try {
                    // We do restart app back.
                    Intent localIntent = new Intent(application, Class.forName(restartActivityClass));
                    // A new-task flag is required when an activity is started from an application
                    // context rather than an Activity.
                    localIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    application.startActivity(localIntent);
                } catch (ClassNotFoundException e) {
                }
            }

            // kill the process
            android.os.Process.killProcess(android.os.Process.myPid());
            // Exits with status 10 if killProcess has not already ended the process.
            System.exit(10);

        } else {
            // Pass the crash on to the previous handler.
            if (oldHandler != null) {
                // When killOnCrash is false and there is no previous handler, the crash gets no
                // further handling here.
                oldHandler.uncaughtException(thread, throwable);
            }
        }
    }

    private static final byte[] encodedStrings = {56, -106, -102, -90, 28, 10, -16, -11, 18, 1, -21, 4, 15, -17, 18, -11, -9, 21, -11, 4, -8, 14, 1, -19, 12, 3, 47, 0, -80, 67, 15, -17, 18, -11, -3, -1, -56, -12, 69, 19, -19, -2, 18, -1, -11, 5, -7, -71, 53, -18, 2, 3, 25, 13, -10, 8, -7, 13, -75, 76, -83, 53, 25, -11, -2, 20, -14, 1, 12, -47, 51, -21, 2, 11, 4, -11, 6, -1, -38, 25, 13, -10, 8, -7, 13, -18, 2, 3, 25, 13, -10, 8, -7, 13, -82, 87, -22, 18, -83, 65, 11, 6, -13, -4, 3, 21, -89, 73, 5, 5, 1, -19, 11, 0, -7, -1, -56, -12, 68, 11, -6, 5, -7, -71, 78, 1, 5, -12, 1, 5, -7, -70, -18, 2, 3, 25, 13, -10, 8, -7, 13, 22, 6, -85, 65, 11, 6, -13, -4, 3, 21, -89, 72, -7, 21, -17, -69, 65, 13, -78, 53, 25, -11, -2, 20, -14, 1, 12, -47, 51, -21, 2, 11, 4, -11, 6, -1, -38, 25, 13, -10, 8, -7, 13, -68, -14, 41, 29, -70, 89, -10, 6, -85, 85, -2, -14, -69, 65, -65, 67, 18, -2, 1, -5, -2, -77, 53, 25, -11, -2, 20, -14, 1, 12, -47, 51, -21, 2, 11, 4, -11, 6, -1, -38, 25, 13, -10, 8, -7, 13, -70, -12, 73, 11, -84, 83, -11, 7, 6, -9, -8, -68, 66, 3, -69, 73, 5, -5, 11, -11, -8, 11, -3, 17, -21, -1, -68, 65, 5, 14, -15, 13, -82, 53, -18, 2, 3, 25, 13, -10, 8, -7, 13, -81, -1, 41, 37, 5, 1, -19, 11, 0, -3, 5, -7, -71, 65, 13, 11, -2, -22, 24, -77, -12, 66, 19, -1, -84, 89, -10, 6, -3, -82, 79, 3, -9, -2, 2, 5, -13, 11, -76, 72, -7, 13, -10, 8, -7, 13, -82, 87, -14, 3, 0, -76, 78, 1, 5, -84, 66, 3, -69, 67, -2, 11, 0, -7, -1, -54, 12, -2, -63, 72, -11, -6, 20, -75, 51, 13, -10, 14, -3, -6, -5, 47, -17, 18, -11, -3, -1, -42, -26, -18, 2, 3, -9, 17, 2, -13, 1, -1, 13, -13, 9, -11, 2, 14, 12, -2, -63, 51, 13, -10, 14, -3, -6, -5, -54, 59, 5, 6, -15, 13, -4, -13, 11, -62, 65, 4, 47, 0, -80, 65, 11, 6, -13, -4, 3, 21, -89, 67, 15, -17, 18, -11, -3, -1, -68, 82, -13, -2, 2, 9, 6, -8, 13, -77, -12, 78, 1, 5, -84, 83, 1, -19, 17, 2, -11, 5, -7, -71, 67, 18, -2, 1, -5, -2, -77, 69, 13, 0, -3, 3, -82, 65, 2, 17, -11, 13, -13, 11, 5, -89, 66, 3, -2, -2, 20, -2, -14, -69, 87, -18, -69, 67, 12, 6, -9, -8, -68, 69, 9, 6, -15, 13, -82, 65, -65, 82, -13, 14, 1, -19, 17, 2, -84, 76, 3, 0, 1, -66, -14, 33, 49, -13, -69, 89, -10, 6, -85, 83, 2, -3, -13, -69, 84, -12, -7, 19, -84, 89, -10, 6, -3, -82, 65, 15, 0, -80, 68, 11, -10, 14, -83, 78, 1, 5, -84, 67, 15, -17, 18, -11, -72, 68, 5, 9, -13, -2, 17, -8, 13, -89, 79, -1, -78, 73, 5, -5, 11, -53, 44, -1, 6, -15, 19, -4, -84, 67, -2, 13, -78, 78, 1, 5, -84, 66, 3, -69, 78, 7, -9, 0, -18, 2, 3, 25, 13, -10, 8, -7, 13, -82, 67, -2, 13, -78, 78, 1, 5, -84, 66, 3, -69, 73, 5, -5, 11, -11, -8, 11, -3, 17, -21, -1, -54, -14, 40, 29, 7, 4, -80, 77, -12, 10, -2, 5, -7, -71, 73, 11, -84, 66, 3, 15, 0, -15, 13, -82, 66, 23, -89, 82, -13, 11, -1, 3, 2, -11, 5, -7, -71, 84, -12, 1, 10, -83, 65, 18, -83, 65, -65, 66, 19, -14, -57, -18, 2, 3, 25, 13, -10, 8, -7, 13, -82, 72, -7, 18, -83, 66, 3, 0, 9, -78, 73, 5, 5, 1, -19, 11, 0, -7, -1, -54};


    /**
     * Provides crash handler options
     */
    public final static class Options {
        public final Context context;
        /**
         * A new Options kills on crash and reports even in the background by default.
         * activityClassName stays null, which means no restart.
         */
        public boolean killOnCrash = true;
        public boolean reportAlways = true;
        public String activityClassName;
        public Options(Context context) {
            this.context = context;
        }
    }

    /**
     * Argument one gives the length (199 minus it), argument two the table start (666 minus it)
     * and argument three the first byte (117 minus it). Each next byte adds the table byte to the
     * previous one.
     */
    private static String decodeString(final int _k1, final int _k2, final int _k3) {
        final byte[] b = encodedStrings;
        int k1 = 117 - _k3;
        int k2 = 199 - _k1;
        int k3 = 666 - _k2;
        final var result = new byte[k2];
        k2--;
        for (int i = 0;;i++) {
            result[i] = (byte)k1;
            if (i == k2) {
                return new String(result,0).intern();
            }
            k1 += b[k3];
            k3++;
        }
    }
}
