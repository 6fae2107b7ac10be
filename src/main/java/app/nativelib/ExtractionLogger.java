package app.nativelib;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Loads a native library: first through the system loader, and when that fails by copying it out
 * of the APK into the app's private "lib" dir and loading that copy. With a callback the load runs
 * on its own thread and reports success or failure; without one it runs on the caller's thread.
 */
public class ExtractionLogger {

    private static final Set<String> loadedLibraries = new HashSet<>();

    private final LogSink logger;
    private final NativeLibraryPort libraryPort = new NativeLibraryLocator();

    /** Extract and load again even when the library was loaded before. */
    public boolean force;
    /** Set by callers that want dependencies loaded too; the libraries loaded here have none. */
    public boolean recursive;

    public ExtractionLogger(LogSink logger) {
        this.logger = logger;
    }

    public void loadLibrary(final Context context, final String library, final String version,
                            final LoadCallback listener) {
        if (context == null) {
            throw new IllegalArgumentException("Given context is null");
        }
        if (library == null || library.isEmpty()) {
            throw new IllegalArgumentException("Given library is either null or empty");
        }
        log("Beginning load of %s...", library);
        if (listener == null) {
            loadLibraryInternal(context, library, version);
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    loadLibraryInternal(context, library, version);
                    listener.success();
                } catch (UnsatisfiedLinkError | MissingLibraryException e) {
                    listener.failure(e);
                }
            }
        }).start();
    }

    private void loadLibraryInternal(Context context, String library, String version) {
        synchronized (loadedLibraries) {
            if (loadedLibraries.contains(library) && !force) {
                log("%s already loaded previously!", library);
                return;
            }
            try {
                System.loadLibrary(library);
                loadedLibraries.add(library);
                log("%s (%s) was loaded normally!", library, version);
                return;
            } catch (UnsatisfiedLinkError e) {
                log("Loading the library normally failed: %s", Log.getStackTraceString(e));
            }

            log("%s (%s) was not loaded normally, re-linking...", library, version);
            String mappedName = System.mapLibraryName(library);
            File libDir = context.getDir("lib", Context.MODE_PRIVATE);
            File workaroundFile = new File(libDir, version == null ? mappedName : mappedName + "." + version);
            if (!workaroundFile.exists() || force) {
                if (force) {
                    File[] stale = libDir.listFiles(new PrefixFilenameFilter(this, mappedName));
                    if (stale != null) {
                        for (File file : stale) {
                            file.delete();
                        }
                    }
                }
                extract(context, mappedName, workaroundFile);
            }
            System.load(workaroundFile.getAbsolutePath());
            loadedLibraries.add(library);
            log("%s (%s) was re-linked!", library, version);
        }
    }

    private void extract(Context context, String mappedName, File destination) {
        String[] abis = Build.SUPPORTED_ABIS;
        NativeLibraryLocator.LibraryEntry entry = libraryPort.findLibraryEntry(context, abis, mappedName, this);
        if (entry == null) {
            throw new MissingLibraryException(mappedName, abis, new NativeLibraryLocator().listAbiDirs(context, mappedName));
        }
        try (InputStream in = entry.zipFile.getInputStream(entry.zipEntry);
             OutputStream out = new FileOutputStream(destination)) {
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            destination.setReadable(true, false);
            destination.setExecutable(true, false);
        } catch (IOException e) {
            log("Extraction of %s failed: %s", mappedName, e.getMessage());
            destination.delete();
        } finally {
            try {
                entry.zipFile.close();
            } catch (IOException ignored) {
            }
        }
    }

    public void log(String format, Object... args) {
        if (logger != null) {
            logger.log(String.format(Locale.US, format, args));
        }
    }
}
