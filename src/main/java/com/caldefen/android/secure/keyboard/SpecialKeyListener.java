package com.caldefen.android.secure.keyboard;

/**
 * Told when a key that types nothing (for example enter, code 10) is pressed on the secure keyboard.
 */
public interface SpecialKeyListener {
    void onSpecialKeyClicked(int keyCode);
}
