/*
 * Creates a single wrapper that asks NativeLoader to load the "loadTA" native library, sending the
 * loader's messages and its success or failure result to the log under one tag. The native methods
 * get and release a VM handle, and load or unload a library path with two timeouts; they need that
 * library to be loaded first.
 */
package vkey.android.vtap;

import android.content.Context;
import android.util.Log;

import support.linker.NativeLoader;

import app.nativelib.LoadCallback;
import app.nativelib.LogSink;
import app.nativelib.ExtractionLogger;

public class LoadTaWrapper {

    public native int unLoadTA(long vmHandle, int loadTimeout, int unloadTimeout);
    public native int loadTA(long vmHandle, String vtapLibPath, int loadTimeout, int unloadTimeout);
    public native long getVmHandle();
    public native void releaseVmHandle();

    private static LoadTaWrapper instance;
    private final String logTag = "LoadTaWrapperLog: ";

    private final LogSink logger;
    private final LoadCallback listener;

    private LoadTaWrapper(Context context, String libraryName) {

        this.logger = new Logger();
        this.listener = new LoadListener();

        ExtractionLogger extractionLogger = NativeLoader.withLogger(logger);
        // Both flags are set before loadLibrary so that this load uses them.
        extractionLogger.force = true;
        extractionLogger.recursive = true;

        // Loads the native library asynchronously, reporting through the listener
        extractionLogger.loadLibrary(context, libraryName, null, listener);
    }

    public static LoadTaWrapper getInstance(Context context) {

        // Only the first caller's context is used; later calls return the existing wrapper and
        // ignore their context.
        if (instance == null)
            instance = new LoadTaWrapper(context, "loadTA");

        return instance;
    }

    /**
     * A non-static inner class, so it reads the outer instance's logTag.
     */
    public class Logger implements LogSink {

        @Override
        public void log(String message) {

            com.caldefen.android.internal.vguard.util.Log.d(logTag, message);
        }
    }

    public class LoadListener implements LoadCallback {

        @Override
        public void success() {

            com.caldefen.android.internal.vguard.util.Log.d(logTag, "load success");
        }

        @Override
        public void failure(Throwable throwable) {

            // Logs the full stack trace as an error.
            com.caldefen.android.internal.vguard.util.Log.e(logTag, "Couldn't load! Trace:" + Log.getStackTraceString(throwable));
        }
    }
}
