/*
 * Reads named files from the app's private files directory in the background, collecting each
 * file's full bytes into a FileEntry. A file that fails to open or read is skipped. The result
 * keeps the last IOException and the entries that were read, and the listener receives it before
 * it is returned. A rejected submission reports the rejection with a null list.
 */
package com.caldefen.android;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.concurrent.RejectedExecutionException;

public final class FileReadTask extends AsyncDispatcher {

    private final Context context;
    private final FileIOListener listener;

    public FileReadTask(Context context, FileIOListener listener) {
        this.context = context;
        this.listener = listener;
    }

    @Override
    public final FileIOResult doInBackground(Object[] params) {
        return readFiles((String[]) params);
    }

    private FileIOResult readFiles(String... fileNames) {
        IOException fileIOException = null;
        ArrayList<FileEntry> fileEntries = new ArrayList<>();

        for (String fileName : fileNames) {
            try (InputStream in = context.openFileInput(fileName)) {
                fileEntries.add(new FileEntry(fileName, FileVerifier.readAllBytes(in)));
            } catch (IOException ex) {
                fileIOException = ex;
            }
        }

        FileIOResult callbackResult = new FileIOResult(fileIOException, fileEntries);
        listener.onFileIOTaskComplete(callbackResult);

        return callbackResult;
    }

    @Override
    public final void onRejected(RejectedExecutionException e) {
        FileIOResult result = new FileIOResult(e, null);
        listener.onFileIOTaskComplete(result);
    }
}
