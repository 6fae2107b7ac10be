/*
 * Holds a task outcome: the last exception or null, and the entries processed, which is null when
 * the task was rejected.
 */
package com.caldefen.android;

import java.util.ArrayList;
import java.util.List;

public final class FileIOResult {

    public final Exception error;
    public final List files;

    public FileIOResult(Exception ex, ArrayList fileEntries) {
        error = ex;
        files = fileEntries;
    }
}
