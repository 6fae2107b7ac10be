/*
 * Static holder for the secure keypad's settings: a styleable attribute array and its indices, a
 * listener, layout resource ids, and string error codes 20090 to 20096.
 */
package com.caldefen.android.secure.keyboard;

import com.caldefen.android.GuardState;

public class VKeySecureKeypad {
    /**
     * Only sets GuardState.verbose. Nothing in this class reads that flag.
     */
    public static void setEnableKeyboard(boolean enabled) {
        GuardState.verbose = enabled;
    }

    /**
     * Nothing in this class assigns these fields, so they hold null or 0 until other code sets
     * them; they are public, mutable and unsynchronized.
     */
    public static int[] VKSecureEditTextAttrs;
    public static int VKSecureEditTextAdjustModeIdx;
    public static int VKSecureEditTextInDialogIdx;
    public static int VKSecureEditTextRandomizedIdx;

    public static OnVKSecureKeyboardListener onVKSecureKeyboardListener;

    // Layout id
    public static int numbersLayout;
    public static int numbersLayoutHorizontal;
    public static int numbersSymbolsLayout;
    public static int numbersSymbolsLayout2;
    public static int qwertyLayout;
    public static int qwertyCapsLayout;
    public static int VKSecureKeyboardLayout;

    /**
     * Error codes are consecutive numeric strings, not ints, so compare them with equals.
     */
    public static final String UN_SUPPORT_APP_CONTEXT_ERROR = "20090";
    public static final String ADD_TEXT_ERROR = "20091";
    public static final String VK_SECURE_KEYBOARD_NOT_SHOWN_ERROR = "20092";
    public static final String MISSING_VK_STYLE_ERROR = "20093";
    public static final String MISSING_DECLARE_VK_LAYOUT_ERROR = "20094";
    public static final String ACCESS_DATA_FROM_CLIPBOARD_ERROR = "20095";
    public static final String DECRYPTED_DATA_ERROR = "20096";

    private static final byte[] encodedBytes = {30, -117, -124, 88, 2, 0, -9, 3, 2, 0, -9, 4, 2, 0, -9, 5, 2, 0, -9, 6, 2, 0, -9, 7, 2, 0, -9, 8, 2, 0, -9, 9};

}
