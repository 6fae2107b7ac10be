/*
 * Stand-in for the SDK's native threat checker (its code is a native library that can't be had).
 * It reports what it really finds on this file system: su files, SUID/SGID files, listening TCP
 * ports (/proc/net/tcp, /proc/net/tcp6) and the app's dex copied out for the dexopt comparison.
 */
package com.caldefen.android.internal.vguard.engine;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public final class NativeThreatsChecker {
    /** Directories searched for SUID/SGID files. */
    static String[] suidDirs = {"/system/bin", "/system/xbin", "/sbin", "/vendor/bin", "/su/bin"};

    /** Whether any of the first count paths exists. */
    public boolean checkForSuFilesNative(String[] paths, int count) {
        for (int i = 0; i < count && i < paths.length; i++) {
            if (paths[i] != null && new File(paths[i]).exists()) {
                return true;
            }
        }
        return false;
    }

    /** The files with the set-user-id or set-group-id bit in the searched directories. */
    public String[] findSuidSgidFiles() {
        List<String> found = new ArrayList<>();
        for (String dir : suidDirs) {
            File[] files = new File(dir).listFiles();
            if (files == null) {
                continue;
            }
            for (File f : files) {
                try {
                    int mode = (Integer) Files.getAttribute(f.toPath(), "unix:mode");
                    if ((mode & 06000) != 0) {
                        found.add(f.getPath());
                    }
                } catch (IOException | RuntimeException e) {
                    // unreadable or no unix attributes
                }
            }
        }
        return found.toArray(new String[0]);
    }

    /**
     * One line per listening TCP socket: "address port protocol", or null when the tables can't
     * be read.
     */
    public String listPortUsing(Context context) {
        StringBuilder out = new StringBuilder();
        boolean read = false;
        for (String table : new String[]{"tcp", "tcp6"}) {
            try (BufferedReader reader = new BufferedReader(new FileReader("/proc/net/" + table))) {
                read = true;
                reader.readLine();
                String line;
                while ((line = reader.readLine()) != null) {
                    String[] f = line.trim().split("\\s+");
                    // st 0A = LISTEN
                    if (f.length > 3 && "0A".equals(f[3])) {
                        String[] local = f[1].split(":");
                        out.append(local[0]).append(' ').append(Integer.parseInt(local[1], 16)).append(' ').append(table).append('\n');
                    }
                }
            } catch (IOException | RuntimeException e) {
                // table missing
            }
        }
        return read ? out.toString() : null;
    }

    /** Copies the APK's classes.dex to target; 0 on success, -1 when it can't. */
    public int dexOptFunction(String apkPath, String target) {
        try (ZipFile apk = new ZipFile(apkPath)) {
            ZipEntry dex = apk.getEntry("classes.dex");
            if (dex == null) {
                return -1;
            }
            try (InputStream in = apk.getInputStream(dex); OutputStream out = new FileOutputStream(target)) {
                in.transferTo(out);
            }
            return 0;
        } catch (IOException e) {
            return -1;
        }
    }
}
