package com.caldefen.android.internal.vguard.util;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Base64;

import com.caldefen.android.vguard.VGException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Static helpers the SDK's checks, reporters and network code share.
 */
public final class Utility {
    private static final char[] HEX = "0123456789abcdef".toCharArray();

    /**
     * Utility's own hidden string table is not in the tree: its content is unknown, so the slots
     * the callers read are zero and decodeString decodes nothing (see decodeString).
     */
    public static final byte[] stringTable = new byte[150];

    private Utility() {
    }

    /**
     * Stands where the hidden decoder was. With the table absent no string comes out: the result
     * only names the slot asked for, a name no property or state carries, so the callers take
     * their not-found branch.
     */
    public static String decodeString(int offset, int start, int length) {
        return "absent-string-" + offset;
    }

    /** Hex digest of the UTF-8 text. */
    public static String hash(String text, SHAMode mode) throws NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance(mode.algorithm);
        return new String(encodeHex(digest.digest(text.getBytes(StandardCharsets.UTF_8))));
    }

    public static char[] encodeHex(byte[] data) {
        char[] out = new char[data.length * 2];
        for (int i = 0; i < data.length; i++) {
            out[2 * i] = HEX[(data[i] >> 4) & 0xF];
            out[2 * i + 1] = HEX[data[i] & 0xF];
        }
        return out;
    }

    /** Base64 (no line breaks) of the bytes. */
    public static byte[] encodeBytes(byte[] data) {
        return Base64.encode(data, Base64.NO_WRAP);
    }

    /** Whether the text is base64 that decodes. */
    public static boolean isValidPayload(String text) {
        try {
            return Base64.decode(text, Base64.DEFAULT).length > 0;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /** The bytes as unsigned values. */
    public static int[] transform(byte[] data) {
        int[] out = new int[data.length];
        for (int i = 0; i < data.length; i++) {
            out[i] = data[i] & 0xFF;
        }
        return out;
    }

    public static String fileToString(File file) throws VGException {
        try {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (IOException | RuntimeException e) {
            throw new VGException(e);
        }
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isNetworkConnected(Context context) {
        return isNetworkAvailable(context);
    }

    public static boolean isDebuggable(Context context) {
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    /** Dialogs wait while the device is locked. */
    public static boolean isDialogSuppressed(Context context) {
        KeyguardManager km = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        return km != null && km.isKeyguardLocked();
    }

    public static boolean isAnyPackageInstalled(Context context, List<String> packages) {
        PackageManager pm = context.getPackageManager();
        for (String name : packages) {
            if (name == null) {
                continue;
            }
            try {
                pm.getPackageInfo(name, 0);
                return true;
            } catch (PackageManager.NameNotFoundException e) {
                // not installed
            }
        }
        return false;
    }

    /** Whether any of the paths exists on this file system, or names an installed package. */
    public static boolean hasAny(Context context, List<String> paths) {
        for (String path : paths) {
            if (path != null && new File(path).exists()) {
                return true;
            }
        }
        return isAnyPackageInstalled(context, paths);
    }

    /**
     * True once per app install or update: the package's last update time is compared with the
     * one recorded by the previous call.
     */
    public static boolean shouldRefreshAsset(Context context) {
        try {
            long updated = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).lastUpdateTime;
            SharedPreferences prefs = context.getSharedPreferences("vguard_assets", Context.MODE_PRIVATE);
            boolean changed = prefs.getLong("lastUpdateTime", -1) != updated;
            prefs.edit().putLong("lastUpdateTime", updated).apply();
            return changed;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** The Uid: line of /proc/self/status (real, effective, saved and file-system uid). */
    public static String getUID() {
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/self/status"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.startsWith("Uid:")) {
                    return line.substring(4).trim();
                }
            }
        } catch (IOException e) {
        }
        return "";
    }

    public static String getEffectiveUID() {
        String[] ids = getUID().split("\\s+");
        return ids.length > 1 ? ids[1] : "";
    }

    /** Device and OS line a crash report carries. */
    public static String getReportInfo() {
        return Build.MANUFACTURER + " " + Build.MODEL + " Android " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")";
    }

    public static String toTimeString(long time) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(time));
    }
}
