/*
 * Provides a receiver that ends a bound activity when a broadcast arrives whose action matches a
 * name decoded at runtime from a byte table. It also holds the intent action and extra key names
 * as public constants for other classes. `onReceive` rebuilds the expected action on every call
 * through `decodeAction`. That method works only from the static `actionNameBytes` table and
 * `seedBase`, so changing either changes which action is matched. The receiver only binds the
 * activity. Registering and unregistering it is left to the caller.
 */
package com.caldefen.android.vguard;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class VGuardBroadcastReceiver extends BroadcastReceiver {

    /**
     * These constants are action and extra names shared with other classes. `onReceive` does not
     * compare the intent against any of them, only against the string `decodeAction` builds.
     */
    public static final String VGUARD_STATUS = "vkey.android.vguard.status";
    public static final String VGUARD_MESSAGE = "vkey.android.vguard.message";
    public static final String VGUARD_INIT_STATUS = "vkey.android.vguard.init_status";

    public static final String VGUARD_SIDELOADED_RESULT = "vkey.android.vguard.VGUARD_SIDELOADED_RESULT";
    public static final String VGUARD_SIDELOADED_PACKAGE_ID = "PACKAGE_ID";
    public static final String VGUARD_SIDELOADED_SOURCE = "SOURCE_INSTALLED";

    public static final String VGUARD_VIRTUAL_SPACE_DETECTED = "vkey.android.vguard.VGUARD_VIRTUAL_SPACE_DETECTED";

    public static final String VGUARD_OVERLAY_DETECTED_DISABLE = "vkey.android.vguard.VGUARD_OVERLAY_DETECTED_DISABLE";
    public static final String VGUARD_STOP_OVERLAY_SERVICE = "vkey.android.vguard.VGUARD_STOP_OVERLAY_SERVICE";

    public static final String ACTION_FINISH = "vkey.android.vguard.Finish";

    public static final String ACTION_SIGNATURE_RESULT = "vkey.android.vguard.SIGNATURE_RESULT";
    public static final String ACTION_SIGNATURE = "vkey.android.vguard.SIGNATURE";
    public static final String ACTION_SCAN_COMPLETE = "vkey.android.vguard.SCAN_COMPLETE";
    public static final String SCAN_COMPLETE_RESULT = "vkey.android.vguard.SCAN_COMPLETE_RESULT";
    public static final String IS_ENCRYPT = "vkey.android.vguard.IS_ENCRYPT";

    public static final String APP_CHECK_COMPLETE = "vkey.android.vguard.APP_CHECK_COMPLETE";

    public static final String PROFILE_THREAT_RESPONSE = "vkey.android.vguard.PROFILE_THREAT_RESPONSE";

    public static final String PROFILE_LOADED = "vkey.android.vguard.PROFILE_LOADED";

    public static final String VGUARD_SSL_ERROR_DETECTED = "vkey.android.vguard.VGUARD_SSL_ERROR_DETECTED";

    public static final String VGUARD_OVERLAY_DETECTED = "vkey.android.vguard.VGUARD_OVERLAY_DETECTED";

    public static final String VGUARD_SCREEN_SHARING_DETECTED = "vkey.android.vguard.VGUARD_SCREEN_SHARING_DETECTED";

    public static final String VGUARD_DEVELOPER_OPTIONS_ENABLED = "vkey.android.vguard.VGUARD_DEVELOPER_OPTIONS_ENABLED";
    public static final String VGUARD_SIDELOADED_APP_WITH_ACCESSIBILITY_PERMISSION_DETECTED = "vkey.android.vguard.VGUARD_SIDELOADED_APP_WITH_ACCESSIBILITY_PERMISSION_DETECTED";

    public static final String VGUARD_SCREEN_SHARING_DISPLAY_NAMES = "vkey.android.vguard.VGUARD_SCREEN_SHARING_DISPLAY_NAMES";

    public static final String VGUARD_ACCESSIBILITY_ENABLED = "ACCESSIBILITY_PERMISSION_ENABLED";

    public static final String VGUARD_ALERT_MESSAGE = "alertMessage";

    public static final String VGUARD_ALERT_TITLE = "alertTitle";

    public static final String VGUARD_DISABLED_APP_EXPIRED = "disabledAppExpired";

    public static final String VGUARD_HIGHEST_THREAT_POLICY = "highest_policy";

    public static final String VOS_READY = "vkey.android.vguard.VOS_READY";

    public static final String VOS_FIRMWARE_RETURN_CODE_KEY = "vkey.android.vguard.FIRMWARE_RETURN_CODE";

    public static final String VGUARD_HANDLE_THREAT_POLICY = "vkey.android.vguard.VGUARD_HANDLE_THREAT_POLICY";

    public static final String VGUARD_SEND_TROUBLESHOOTING_LOGS = "vkey.android.vguard.VGUARD_SEND_TROUBLESHOOTING_LOGS";

    /**
     * `decodeAction` reads this as a table of per-byte steps. `onReceive` also takes the start
     * value and the length for its decode from entries 15 and 32 of the same table, so editing any
     * entry can change both the content and the size of the decoded action.
     */
    private static final byte[] actionNameBytes = {124, 115, -53, -128, 10, 5, -21, 74, -52, -14, 9, -15, 2, 5, 4, 53, -73, 14, -15,
            19, -18, 13, 53, -41, 14, -15, 19, -18, 13, -28, 15, -8, 16, -14, 5, 10, -25, -7, 26, -2, -16, 14, 1, -18,
            14, 0, 10, 5, -21, 74, -52, -14, 9, -15, 2, 5, 4, 53, -73, 14, -15, 19, -18, 13, 53, -41, 6, -5, -13, 12,
            12, 3, -4, -22, 10, 5, -21, 74, -52, -14, 9, -15, 2, 5, 4, 53, -73, 14, -15, 19, -18, 13, 53, -41, 14, -15,
            19, -18, 13, -28, 11, 15, -16, 12, -1, -10, -18, 11, 10, 6, -18, 8, -6, 6, -25, 26, -2, -16, 14, 1, -18, 14,
            0, 10, 5, -21, 74, -52, -14, 9, -15, 2, 5, 4, 53, -73, 14, -15, 19, -18, 13, 53, -28, -11, -13, 25, -10, 10,
            -16, -8, 8, -5, 10, 5, -21, 74, -52, -14, 9, -15, 2, 5, 4, 53, -73, 14, -15, 19, -18, 13, 53, -41, 14, -15,
            19, -18, 13, -28, 26, -2, -18, 16, -8, -4, -2, 10, -14, -14, 15, -2, -5, 10, -7, 0, -6, -13, 25, -10, 12,
            -2, -11, 6, 0, -6, -11, 17, -2, -11, 6, 0, 34, -48, -1, 42, -52, 7, 6, -10, 12, 0, 10, 5, -21, 74, -52, -14,
            9, -15, 2, 5, 4, 53, -73, 14, -15, 19, -18, 13, 53, -41, 14, -15, 19, -18, 13, -28, 15, -8, 16, -14, 5, 10,
            -25, -7, 26, -2, -16, 14, 1, -18, 14, 0, -28, 26, -6, -11, 17, -2, -11, 6, -12, 6, -14, -3, 38, -25, -15,
            -1, 17, -7, 1, 10, 5, -21, 74, -52, -14, 9, -15, 2, 5, 4, 53, -73, 14, -15, 19, -18, 13, 53, -38, 9, 1, -8,
            12, -20, -2, 2, 12, -27, 12, 12, -15, -3, 8, -9, 10, 5, -21, 74, -52, -14, 9, -15, 2, 5, 4, 53, -73, 14,
            -15, 19, -18, 13, 53, -41, 14, -15, 19, -18, 13, -28, 11, 9, 4, -2, -8, -4, 13, -4, -2, 0, -28, 12, 12, -15,
            -3, 8, -9, 14, -3, -9, 9, -7, 1, -27, 21, 4, 10, 5, -21, 74, -52, -14, 9, -15, 2, 5, 4, 53, -73, 14, -15,
            19, -18, 13, 53, -35, -3, 2, 8, -4, -4, 6, -27, 18, -4, 13, -4, -2, 0, -3, -1, -3, -15, -1, 9, 6, -8, -4, 2,
            -12, -6, -7, 14, 10, -14, 4, 3, -11, -1, 9, -7, 0, -18, 25, -10, 12, -2, -11, 6, 0, -12, 6, -14, -3, 31,
            -22, -12, 7, 6, 10, 5, -21, 74, -52, -14, 9, -15, 2, 5, 4, 53, -73, 14, -15, 19, -18, 13, 53, -64, 7, -15,
            -1, 17, -7, 1, 10, 5, -21, 74, -52, -14, 9, -15, 2, 5, 4, 53, -73, 14, -15, 19, -18, 13, 53, -41, 14, -15,
            19, -18, 13, -28, 11, 9, 4, -2, -8, -4, 13, -4, -2, 0, -28, 29, -16, -1, -16, 7, 13, -12, 11, -24, 29, -3,
            -1, -3, -15, -1, 9, 6, -8, -4, 2, -12, -6, -7, 14, 10, -14, 4, 3, -11, -1, 9, -7, 0, -18, 26, -2, -16, 14,
            1, -18, 14, 0, 10, 5, -21, 74, -52, -14, 9, -15, 2, 5, 4, 53, -73, 14, -15, 19, -18, 13, 53, -41, 14, -15,
            19, -18, 13, -28, 11, -2, 4, -2, -16, 15, -8, 16, -14, 5, 10, -25, -7, 11, 13, -14, -5, 12, 5, -3, 10, 5,
            -21, 74, -52, -14, 9, -15, 2, 5, 4, 53, -73, 14, -15, 19, -18, 13, 53, -41, 14, -15, 19, -18, 13, -28, 11,
            -1, 6, -20, 25, -14, -1, 2, -4, -14, 26, -2, -16, 14, 1, -18, 14, 0, 10, 5, -21, 74, -52, -14, 9, -15, 2, 5,
            4, 53, -73, 14, -15, 19, -18, 13, 53, -20, -16, -1, -16, 27, -6, 2, 1, -9, -21, 27, -13, 1, -4, 3, 6, -16,
            14, 10, 5, -21, 74, -52, -14, 9, -15, 2, 5, 4, 53, -73, 14, -15, 19, -18, 13, 53, -25, -36, -6, 4, -11, 10,
            10, 5, -21, 74, -52, -14, 9, -15, 2, 5, 4, 53, -73, 14, -15, 19, -18, 13, 53, -38, 9, 1, -8, 12, -20, -2, 2,
            12, 10, 5, -21, 74, -52, -14, 9, -15, 2, 5, 4, 53, -73, 14, -15, 19, -18, 13, 53, -41, 14, -15, 19, -18, 13,
            -28, 11, 15, -16, 12, -1, -10, -18, 11, 10, 6, -18, 8, -6, 6, -25, 26, -6, -11, 2, 3, 10, -25, -7, 16, 12,
            -13, 7, -15, 10, 5, -21, 74, -52, -14, 9, -15, 2, 5, 4, 53, -73, 14, -15, 19, -18, 13, 53, -41, 14, -15, 19,
            -18, 13, -28, 22, 6, -14, 9, -9, 6, -27, 10, 11, -11, 12, 3, -20, -12, 14, 0, 2, 2, 5, -23, 10, 5, -21, 74,
            -52, -14, 9, -15, 2, 5, 4, 53, -73, 14, -15, 19, -18, 13, 53, -38, 15, 1, -14, -18, 27, -13, 1, -4, 3, 6,
            -16, 14, -27, 12, 12, -15, -3, 8, -9, 10, 5, -21, 74, -52, -14, 9, -15, 2, 5, 4, 53, -73, 14, -15, 19, -18,
            13, 53, -38, 15, 1, -14, -18, 27, -13, 1, -4, 3, 6, -16, 14, 10, 5, -21, 74, -52, -14, 9, -15, 2, 5, 4, 53,
            -73, 14, -15, 19, -18, 13, 53, -70, -2, 18, -20, -2, 1, 10, 5, -21, 74, -52, -14, 9, -15, 2, 5, 4, 53, -73,
            14, -15, 19, -18, 13, 53, -41, 14, -15, 19, -18, 13, -28, 8, 12, -10, -3, -2, 19, -12, -20, 11, 2, 14, -3,
            -3, -27, 26, -2, -16, 14, 1, -18, 14, 0, 3, -7, 2, 14, -3, -27, 21, -6, -6, -2, 18, -12, -1, 6, 0, 10, 5,
            -21, 74, -52, -14, 9, -15, 2, 5, 4, 53, -73, 14, -15, 19, -18, 13, 53, -35, -3, 2, 8, -4, -4, 6, -27, 10,
            11, -11, 12, 3, -20, -12, 12, 12, -15, 2, 0, 0, -6, 13, 10, 5, -21, 74, -52, -14, 9, -15, 2, 5, 4, 53, -73,
            14, -15, 19, -18, 13, 53, -60, -6, 4, -12, 20, -21, -2, 18, -20, -2, 1, 10, 5, -21, 74, -52, -14, 9, -15, 2,
            5, 4, 53, -73, 14, -15, 19, -18, 13, 53, -41, 14, -15, 19, -18, 13, -28, 11, 13, -10, 9, -28, 10, 1, 2, -7,
            18, -11, 6, -15, 10, -8, -1, -6, 10, -6, 6, -25, 18, -4, 7, -13, 10, 5, -21, 74, -52, -14, 9, -15, 2, 5, 4,
            53, -73, 14, -15, 19, -18, 13, 53, -25, -4, -10, 4, -11, 21, -18, 12, -27, 12, 12, -16, -2, 2, 3, -18, 27,
            -13, 10, -2, -2, 1, -2, 2, -15, -2, 20, -18, 0, 2, 2, 5, -23};


    /**
     * This is held as a strong reference for the receiver's lifetime. It may be null, in which
     * case a matching broadcast is simply ignored.
     */
    private final Activity activity;

    /**
     * This is static and not final, so it is shared by every instance. With 26, `onReceive` passes
     * 26 | 448 = 474 as the seed, and `decodeAction` starts reading the table at 1147 - 474 = 673.
     */
    private static int seedBase = 26;

    /**
     * Only the activity is stored here. The receiver must still be registered on a context by the
     * caller before it sees any broadcast.
     */
    public VGuardBroadcastReceiver(Activity activity) {
        this.activity = activity;
    }

    /**
     * The decoded string sits on the left of `equals`, so an intent with a null action gives false
     * instead of throwing.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // The bound activity is sent to the back and finished when the decoded action matches
        if (decodeAction(seedBase | 448, 1147, actionNameBytes[15], actionNameBytes[32]).equals(intent.getAction())) {

            // Without a bound activity there is nothing to close, and the broadcast has no other
            // effect.
            if (activity != null) {
                // `moveTaskToBack(true)` sends the whole task to the background even when this
                // activity is not the task's root. `finish` then removes the activity itself.
                activity.moveTaskToBack(true);
                activity.finish();
            }
        }
    }

    // Decodes an action name from actionNameBytes
    private static String decodeAction(int seed, int offsetBase, int start, int length) {
        // The first output byte is the start argument plus 65. Each later byte is derived from the
        // one before it, so this single value shifts the whole result.
        int current = start + 65;
        // The output length is always ten more than the length argument. For example, a length of
        // 16 yields 26 bytes.
        int size = length + 10;
        // This is the table position of the first step. The caller's seed is subtracted from
        // `offsetBase`, so a larger seed moves the read window earlier in the table.
        int index = offsetBase - seed;
        byte[] decoded = new byte[size];
        int lastIndex = size - 1;
        // Starting at -1 lets the increment at the top of the loop make the first write land at
        // index 0.
        int position = -1;
        while (true) {
            position++;
            // The cast keeps only the low 8 bits, so running values outside -128..127 wrap around
            // rather than failing.
            decoded[position] = (byte) current;
            if (position == lastIndex) {
                // The deprecated `String(byte[], int hibyte)` constructor with a hibyte of 0 maps
                // each byte, read as unsigned, straight to a char from 0 to 255 without charset
                // decoding. `intern` returns the canonical instance, but the caller still compares
                // with `equals`.
                return new String(decoded, 0).intern();
            }
            // Each step subtracts the table entry and then 1, so a current value of 100 with an
            // entry of 5 becomes 94. The table must hold size - 1 entries from the starting index,
            // or the read throws `ArrayIndexOutOfBoundsException`.
            current = current - actionNameBytes[index] - 1;
            index++;
        }
    }
}
