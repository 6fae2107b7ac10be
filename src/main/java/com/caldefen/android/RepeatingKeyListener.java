/*
 * Base keyboard listener that turns raw key events into two callbacks for subclasses: onKeyRepeat
 * for ordinary presses and onKeyDoubleTap when shift is tapped twice within repeatDelay. Any key
 * other than shift is forwarded at once, while a single shift tap is deferred on a Handler so a
 * quick second tap can cancel it. The other listener methods do nothing.
 */
package com.caldefen.android;

import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.os.Handler;

public abstract class RepeatingKeyListener implements KeyboardView.OnKeyboardActionListener {

  private static final byte[] encodedData = new byte[]{68, -77, 54, 118, 4, -25, -8, 77, -58, 4, -8, -4, -21, 45, -82, -1, -27, 82, -42,
      -48, -4, -1, -15, 68, -59, -28, -11, 1, 62, -33, -40, -4, -20, -13, 0, 4, -9, 15, -38, 28, -33, -27, 16,
      -20, 7, -24, 7, 28, -41, -24, 4, -13, -6, 27, -36, -17, -8, 8, -16, 2, -20};

  // Delay before a shift press is handled, and the window for a shift double tap
  private final long repeatDelay = 200L;
  private long lastKeyTime = 0;
  private final Handler handler;
  private final Runnable repeatRunnable;
  private int currentKey;
  private int[] currentCodes;
  private boolean repeating;

  /**
   * new Handler() binds to the constructing thread's Looper, so this must be built on a thread
   * that has one; the deferred shift callback runs there.
   */
  public RepeatingKeyListener() {
    this.handler = new Handler();
    this.repeatRunnable = () -> repeatCurrentKey();
  }

  private void repeatCurrentKey() {
    if (repeating) {
      onKeyRepeat(currentKey);
    }
  }

  @Override
  public void onKey(int keyCode, int[] keys) {
    currentKey = keyCode;
    currentCodes = keys;

    if (keyCode != Keyboard.KEYCODE_SHIFT) {
      repeating = true;
      // Also drops a shift tap still waiting, so a key pressed within repeatDelay after shift
      // discards that shift.
      handler.removeCallbacks(repeatRunnable);
      onKeyRepeat(currentKey);
    } else {
      long now = System.currentTimeMillis();

      // Example: shift taps at 0 and 150 ms give 150 < 200, a double tap with the first tap's
      // callback cancelled; taps at 0 and 250 ms give two single shifts delivered at 200 and 450
      // ms. lastKeyTime changes only on a single tap.
      if (now - lastKeyTime < repeatDelay) {
        repeating = false;
        handler.removeCallbacks(repeatRunnable);
        onKeyDoubleTap(currentKey);
      } else {
        repeating = true;
        handler.postDelayed(repeatRunnable, repeatDelay);
        lastKeyTime = now;
      }
    }
  }

  @Override
  public void onPress(int keyCode) {
  }

  @Override
  public void onRelease(int keyCode) {
  }

  @Override
  public void onText(CharSequence text) {
  }

  @Override
  public void swipeDown() {
  }

  @Override
  public void swipeLeft() {
  }

  @Override
  public void swipeRight() {
  }

  @Override
  public void swipeUp() {
  }

  public abstract void onKeyRepeat(int keyCode);

  public abstract void onKeyDoubleTap(int keyCode);

}
