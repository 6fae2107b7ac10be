package com.caldefen.android.secure.keyboard;

/**
 * The app's listener for the secure keyboard (VKeySecureKeypad.onVKSecureKeyboardListener).
 */
public interface OnVKSecureKeyboardListener {
}
