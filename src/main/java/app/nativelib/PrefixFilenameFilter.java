/*
 * Filename filter that accepts names beginning with a fixed prefix.
 */
package app.nativelib;

import java.io.File;
import java.io.FilenameFilter;

public class PrefixFilenameFilter implements FilenameFilter {

    public final String filenameFilterPrefix;

    public PrefixFilenameFilter(ExtractionLogger extractionLogger,
                                String prefix) {
        this.filenameFilterPrefix = prefix;
    }

    @Override
    public boolean accept(File dir, String name) {
        // An empty prefix accepts every name, because startsWith("") is always true.
        return name.startsWith(filenameFilterPrefix);
    }
}
