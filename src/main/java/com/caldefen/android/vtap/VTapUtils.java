/*
 * Static helpers with no shared state. moveFile is the only way in to the private copy routine.
 */
package com.caldefen.android.vtap;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import app.util.TextUtil;

/**
 * Helpers for time stamps, byte arrays, hex strings, network state and files.
 */
public class VTapUtils {
    private static final String TAG = "vtapSDK.V-OS.debug:" + VTapUtils.class.getName();


    /**
     * Uses the default time zone and locale, and returns null if formatting throws.
     */
    public static String currentTimestamp() {
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            return sdf.format(new Date());
        } catch (Exception e) {
        }
        return null;
    }

    public static byte[] trimTrailingZeros(byte[] array) {
        // Walks back from the end past zero bytes only, so inner zeros stay: [1,0,2,0,0] becomes
        // [1,0,2], and an all-zero array becomes empty.
        int lastIndex = array.length - 1;
        for (int i = lastIndex; i >= 0; i--) {
            if (array[i] == 0) {
                lastIndex = i - 1;
            } else {
                break;
            }
        }

        return Arrays.copyOf(array, lastIndex + 1);
    }

    public static boolean isNetworkAvailable(Context context) {
        boolean available = false;

        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        // Without a ConnectivityManager the result stays false.
        if (connectivityManager != null) {
            NetworkInfo[] netInfo = connectivityManager
                    .getAllNetworkInfo();
            for (NetworkInfo ni : netInfo) {
                // Only Wi-Fi and mobile networks count, and each must be both connected and
                // available; one match is enough.
                if ((ni.getType() == ConnectivityManager.TYPE_WIFI || ni
                        .getType() == ConnectivityManager.TYPE_MOBILE)
                        && ni.isConnected() && ni.isAvailable()) {
                    available = true;
                }
            }
        }
        return available;
    }

    public static boolean isNullOrEmpty(String string) {
        return string == null || string.isEmpty();
    }

    /**
     * Expects an even number of hex digits, and each pair becomes one byte, so "0aff" gives {10,
     * -1}.
     */
    public static byte[] hexToBytes(final String hexString) {
        int len = hexString.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            // The high digit is shifted left four bits and the low digit is added.
            data[i / 2] = (byte) ((Character.digit(hexString.charAt(i), 16) << 4)
                    + Character.digit(hexString.charAt(i + 1), 16));
        }

        return data;
    }

    public static String bytesToHex(byte[] bytes) {
        if (bytes == null)
            return null;

        String result = "";
        for (byte b : bytes) {
            // Masking with 255 turns a signed byte into 0..255, so -1 gives ff, and 10 gives 0a
            // because values under 16 get a leading zero.
            int value = b & 255;

            result = value < 16 ? TextUtil.buildPair(result, "0").append(Integer.toHexString(value)).toString() : TextUtil.startBuilder(result).append(Integer.toHexString(value)).toString();
        }

        return result;
    }

    /**
     * Paths are joined by plain concatenation, so inputPath and outputPath need a trailing
     * separator. The source is deleted after the copy, and true is returned only when every step
     * ran without an exception.
     */
    private static boolean copyFile(String inputPath, String inputFile, String outputPath, boolean isDelete) {
        boolean copied = false;
        InputStream in = null;
        OutputStream out = null;
        try {
            // create output directory if it doesn't exist
            File dir = new File(outputPath);
            // Missing output directories are created before the output stream is opened.
            if (!dir.exists()) {
                dir.mkdirs();
            }
            in = new FileInputStream(inputPath + inputFile);
            out = new FileOutputStream(outputPath + inputFile);

            byte[] buffer = new byte[1024];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            in.close();

            // write the output file
            out.flush();
            out.close();
            //delete file
            (new File(inputPath + inputFile)).delete();
            copied = true;
        } catch (Exception e) {
        } finally {
            // The streams are closed again here so they are released if an exception skipped the
            // closes above; errors from closing are ignored.
            try {
                if (in != null) {
                    in.close();
                }
            } catch (Exception e) {
            }
            try {
                if (out != null) {
                    out.close();
                }
            } catch (Exception e) {
            }
        }

        return copied;
    }

    public static boolean moveFile(String inputPath, String inputFile, String outputPath) {
        return copyFile(inputPath, inputFile, outputPath, true);
    }
}
