/*
 * Writes FileEntry contents into the app's private files directory in the background, one file per
 * entry, named by the entry's name field and replacing any existing file. A failed write is
 * skipped. The result lists the entries actually written and the last IOException, and the
 * listener receives it before it is returned. A rejected submission reports the rejection with a
 * null list.
 */
package com.caldefen.android;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.concurrent.RejectedExecutionException;

public final class FileWriteTask extends AsyncDispatcher {

    private final Context context;
    private final FileIOListener listener;

    public FileWriteTask(Context context, FileIOListener listener) {
        this.context = context;
        this.listener = listener;
    }

    @Override
    public final FileIOResult doInBackground(Object[] params) {
        // params must be a FileEntry[]; a String[] or plain Object[] here throws
        // ClassCastException.
        return writeFiles((FileEntry[]) params);
    }

    private FileIOResult writeFiles(FileEntry... fileEntries) {
        IOException fileIOException = null;
        ArrayList<FileEntry> successfulWrites = new ArrayList<>();

        for (FileEntry fileEntry : fileEntries) {
            File targetFile = new File(context.getFilesDir(), fileEntry.name);
            try (OutputStream out = new FileOutputStream(targetFile)) {
                out.write(fileEntry.data);
                out.flush();
                successfulWrites.add(fileEntry);
            } catch (IOException ex) {
                fileIOException = ex;
            }
        }

        FileIOResult callbackResult = new FileIOResult(fileIOException, successfulWrites);
        listener.onFileIOTaskComplete(callbackResult);

        return callbackResult;
    }

    @Override
    public final void onRejected(RejectedExecutionException e) {
        FileIOResult result = new FileIOResult(e, null);
        listener.onFileIOTaskComplete(result);
    }
}
