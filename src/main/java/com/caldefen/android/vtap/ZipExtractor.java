package com.caldefen.android.vtap;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Unzips the token firmware into the destination folder. An entry whose path leads outside the
 * app's files dir fails the whole extraction.
 */
public class ZipExtractor
{
    private final Context context;
    private final String zipFile;
    private final String destination;

    public ZipExtractor(Context context, String zipFile, String destination)
    {
        this.context = context;
        this.zipFile = zipFile;
        this.destination = destination;
    }

    public boolean extract()
    {
        try (ZipInputStream zin = new ZipInputStream(new FileInputStream(zipFile)))
        {
            String filesDir = context.getFilesDir().getCanonicalPath() + File.separator;
            byte[] buffer = new byte[4096];
            ZipEntry entry;
            while ((entry = zin.getNextEntry()) != null)
            {
                File target = new File(destination, entry.getName());
                if (!target.getCanonicalPath().startsWith(filesDir))
                {
                    DiagnosticLogger.getInstance(context).log("unzip : entry outside files dir: " + entry.getName(), true);
                    return false;
                }
                if (entry.isDirectory())
                {
                    target.mkdirs();
                    continue;
                }
                target.getParentFile().mkdirs();
                try (OutputStream out = new FileOutputStream(target))
                {
                    int read;
                    while ((read = zin.read(buffer)) != -1)
                        out.write(buffer, 0, read);
                }
            }
            return true;
        }
        catch (IOException e)
        {
            DiagnosticLogger.getInstance(context).log("unzip : IOException: " + e.getMessage(), true);
            return false;
        }
    }
}
