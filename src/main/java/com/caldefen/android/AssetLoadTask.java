/*
 * Copies named files from the app's bundled assets into the app's private files directory as a
 * background task, then reads each copy back so the listener receives its bytes. For each path the
 * asset stream is copied in 1 KB chunks and flushed, and the written file is reread into a
 * FileEntry. A failure does not stop the loop: the FileIOResult carries every copied entry plus
 * the last exception seen, and the listener gets it before it is returned. A rejected submission
 * reports the rejection with a null file list.
 */
package com.caldefen.android;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.concurrent.RejectedExecutionException;

public final class AssetLoadTask extends AsyncDispatcher {

    private static final byte[] scrambledData = {
        10, -57, 17, 79, -3, 10, 5, -5, 1, -66,
        86, -3, -77, 69, 14, 3, 11, -87, 67, 20, 2,
        -12, 17, -82, 72, 5, 5, -5, -41, -24, 46, 3,
        11, -54, 52, 2, -12, 17, -44, 37, 5, -5, -15,
        29, -39, 37, 5, -5, 16, -45, 39, 11, -28,
        15, 20, -6
    };

    private final Context context;
    private final FileIOListener listener;

    public AssetLoadTask(Context context, FileIOListener listener) {
        this.context = context;
        this.listener = listener;
    }

    @Override
    public final FileIOResult doInBackground(Object[] params) {
        // params must be a String[] of asset paths, as checkFile passes them; any other array type
        // throws ClassCastException here.
        return copyFromAssets((String[]) params);
    }

    private static void copyStream(InputStream in, FileOutputStream out) throws IOException {
        byte[] buffer = new byte[0x400];
        while (true) {
            int bytesRead = in.read(buffer);
            // read returns -1 only at end of stream; a zero-length read just writes nothing and
            // loops again.
            if (bytesRead == -1) return;
            out.write(buffer, 0, bytesRead);
        }
    }

    private FileIOResult copyFromAssets(String... paths) {
        Exception fileIOException = null;
        ArrayList<FileEntry> fileEntries = new ArrayList<>();
        AssetManager assets = context.getAssets();

        for (String path : paths) {
            try (InputStream in = assets.open(path);
                 FileOutputStream out = new FileOutputStream(new File(context.getFilesDir(), path))) {
                // The verification stream is opened on the file just created but read only after
                // the copy and flush, so it returns the bytes actually written.
                try (InputStream verifyIn = new FileInputStream(new File(context.getFilesDir(), path))) {
                    copyStream(in, out);
                    out.flush();
                    fileEntries.add(new FileEntry(path, FileVerifier.readAllBytes(verifyIn)));
                }
            } catch (IOException ioEx) {
                // Only the latest failure survives: earlier exceptions are overwritten, while
                // entries already copied stay in the list.
                fileIOException = ioEx;
            } catch (Exception ex) {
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
