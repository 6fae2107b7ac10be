package com.caldefen.android.secure.keyboard;

/**
 * Shift state of the secure keyboard's letter layout.
 */
public enum CapsLockState {
    CAPS_LOCK_STATE_LOWER,
    CAPS_LOCK_STATE_UPPER,
    CAPS_LOCK_STATE_UPPER_ALL
}
