package com.caldefen.android;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.os.Build;
import android.provider.Settings;
import android.view.Display;
import android.view.WindowManager;

import com.google.gson.annotations.SerializedName;
import com.caldefen.android.internal.vguard.util.Utility;
import com.caldefen.android.support.content.ContextCompat;

import java.lang.reflect.Method;

/**
 * Collects device fingerprint data.
 */
public final class DeviceFingerprint2 {
    /**
     * Gson writes these private fields under the names given; every value is kept as a string.
     */
    @SerializedName("finger_print")
    private String fingerprint;
    @SerializedName("build_time")
    private String buildTime;
    @SerializedName("build_id")
    private String buildId;
    @SerializedName("api_level")
    private String apiLevel;
    @SerializedName("host")
    private String host;
    @SerializedName("user")
    private String user;
    @SerializedName("boot_loader")
    private String bootLoader;
    @SerializedName("screen_density")
    private String screenDensity;
    @SerializedName("screen_resolution")
    private String screenResolution;
    @SerializedName("android_id")
    private String androidId;
    @SerializedName("serial_no")
    private String serialNo;
    @SerializedName("hardware")
    private String hardware;
    @SerializedName("board")
    private String board;
    @SerializedName("model")
    private String model;
    @SerializedName("brand")
    private String brand;
    @SerializedName("manufacturer_of_device")
    private String manufacturer;

    /**
     * The system service is cast to WindowManager and used without a null check, so a missing
     * service throws.
     */
    public static DeviceFingerprint2 collect(Context context) {
        final ContentResolver contentResolver = context.getContentResolver();
        final String androidId = Settings.Secure.getString(
                contentResolver, decode(22, table[11], 82));

        final DeviceFingerprint2 info = new DeviceFingerprint2();
        info.model = Build.MODEL;
        info.board = Build.BOARD;
        info.bootLoader = Build.BOOTLOADER;
        info.brand = Build.BRAND;
        info.androidId = androidId;
        info.hardware = Build.HARDWARE;
        info.fingerprint = Build.FINGERPRINT;
        info.manufacturer = Build.MANUFACTURER;
        info.host = Build.HOST;
        info.user = Build.USER;
        info.buildId = Build.ID;
        info.buildTime = Utility.toTimeString(Build.TIME);

        info.screenDensity = String.valueOf(context.getResources().getDisplayMetrics().density);

        final Display display = ((WindowManager) context
                .getSystemService(decode(table[109], table[48], table[48] | 73))).getDefaultDisplay();
        final Point dimension = new Point();
        display.getRealSize(dimension);

        int width, height;
        // Shorter side first so rotation does not change the value: 2400x1080 and 1080x2400 both
        // give width 1080, height 2400.
        if (dimension.y > dimension.x) {
            width = dimension.x;
            height = dimension.y;
        } else {
            width = dimension.y;
            height = dimension.x;
        }

        info.screenResolution = decode(table[40] - 1, table[109], table[14]) +
        width + decode(87, table[112], table[112] | 44) + height +
                decode(87, table[109], table[109] | 16);

        info.apiLevel = String.valueOf(Build.VERSION.SDK_INT);
        // Reads serialEnabled at call time, so set it before calling collect.
        info.serialNo = getSerial(context, serialEnabled);
        return info;
    }

    /**
     * While false, the Build.getSerial path is skipped and Build.SERIAL is the fallback on every
     * API level.
     */
    public static boolean serialEnabled = false;

    /**
     * Retrieves the device serial number, if any.
     *
     * @param serialEnabled enable serial number detection. Will return default Build.SERIAL if false
     */
    @SuppressLint("HardwareIds")
    private static String getSerial(Context context, Boolean serialEnabled) {
        // Exceptions are caught and printed, and whatever serial holds then is returned, possibly
        // empty.
        String serial = "";
        try {
            final Class targetClass = Class.forName(decode(22, 25, table[127]));
            final Method method = targetClass.getMethod(decode(table[38] + 1, table[112], table[112] | 16), String.class);
            final String firstKey = decode(table[38] + 1, table[19], table[25]);
            // The Class object is passed as receiver, so the call only succeeds for a static
            // method.
            serial = (String) method.invoke(targetClass, firstKey);
            // Each later key is tried only while the result is still null or empty; the first
            // non-empty value wins.
            if (serial == null || serial.equals("")) {
                final String secondKey = decode(table[19], table[8], table[69]);
                serial = (String) method.invoke(targetClass, secondKey);
            }

            if (serial == null || serial.equals("")) {
                final String thirdKey = decode(table[19], table[10], table[109]);
                serial = (String) method.invoke(targetClass, thirdKey);
            }

            if (serial == null || serial.equals("")) {
                final String fourthKey = decode((table[48]), table[8], table[8] | 33);
                serial = (String) method.invoke(targetClass, fourthKey);
            }

            // No value found through the looked-up method, fall back to the Build serial
            if (serial == null || serial.equals("")) {
                // Check if device has oreo and above version
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && serialEnabled) {
                    // Without the permission an empty string is returned and getSerial is not called
                    if (ContextCompat.checkSelfPermission(context, decode(22, seed & 0x7f, 91)) !=
                            PackageManager.PERMISSION_GRANTED) {
                        serial = "";
                    } else {
                        serial = Build.getSerial();
                    }
                } else {
                    // Below API 26, or with serialEnabled off, no permission is checked.
                    serial = Build.SERIAL;
                }
            }

        } catch (final Exception e) {
            e.printStackTrace();
        }
        return serial;
    }

    /**
     * 161 & 0x7f is 33, used as a decode length, so changing seed changes that decoded string.
     */
    private static int seed = 161;
    /**
     * Order and values matter: decode reads runs of these bytes, and single entries are also
     * passed as its arguments.
     */
    private static final byte[] table = {65, -36, 110, 68, 59, 3, 65, -69, 14, -13, 9, 8, -11, -2, -1, -12, 6, 63, -69, 5,
            61, -61, 2, -15, -13, 10, -14, 3, 6, 5, 54, -65, -4, 69, -37, -38, 6, -1, 15, -8, 29, -34, 3, -1, 11, -13,
            -2, 11, 4, -14, -12, 12, -6, 6, 69, -69, 14, -13, 9, 8, -11, -2, -7, 8, 11, -3, -13, 9, -3, 62, -69, 14,
            -13, 9, 8, -11, -2, -7, 8, 11, -3, -13, 14, -5, 10, -11, -8, -13, 10, -14, 3, 6, 5, 5, -10, 5, -13, 10, -14,
            3, 6, 5, 54, -66, 11, -13, 5, 4, -10, 0, 10, -6, 1, 64, -36, 13, 4, -3, -27, 15, 8, -7, 1, 9, -26, 12, -1,
            19, -19, 15};

    /**
     * Returns length + 2 characters: the first is 119 - shift, each next subtracts the following
     * table byte starting at table[offset + 5]. Length 3 reads table[offset + 5] to table[offset +
     * 8]; offset + length + 5 must stay inside the table.
     */
    private static String decode(int shift, int length, int offset) {
        final int   end = 2 + length;
        final byte[] tb = DeviceFingerprint2.table;
        byte[]      cs = new byte[end];
        int  i = 0, k = offset + (i + 4), ci = 119 - shift;
        for (; ; ) {
            // The byte cast wraps the running value modulo 256.
            cs[i++] = (byte) ci;
            if (i == end) break;
            ci -= tb[++k];
        }
        // With high byte 0 each byte maps to a char from 0 to 255; intern shares equal results.
        return new String(cs, 0).intern();
    }
}
