package support.linker;

import app.nativelib.ExtractionLogger;
import app.nativelib.LogSink;

/**
 * Entry point of the native library loader.
 */
public class NativeLoader {

    public static ExtractionLogger withLogger(LogSink logger) {
        return new ExtractionLogger(logger);
    }
}
