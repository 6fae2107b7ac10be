package app.nativelib;

import android.content.Context;

/**
 * Finds a native library inside the app's APKs, for the case where the system loader fails.
 */
public interface NativeLibraryPort {

    NativeLibraryLocator.LibraryEntry findLibraryEntry(Context context, String[] supportedAbis, String requestedLibrary,
                                                       ExtractionLogger extractionLogger);
}
