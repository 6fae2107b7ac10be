/*
 * Layout listener that, after each layout change of the view it is attached to, re-runs the secure
 * edit text's onLayout whenever VKSecureEditText.refreshLayoutState reports that it should.
 */
package com.caldefen.android;

import android.annotation.SuppressLint;
import android.view.View;

import com.caldefen.android.secure.keyboard.VKSecureEditText;

public final class LayoutRefreshListener implements View.OnLayoutChangeListener {

  private static final byte[] encodedData = new byte[]{30, -117, -124, 88, -26, -15, -5, 19, -10, 25, -1, 0, 33, -22, -25, 9, -7, 0, 48,
      -38, 6, -14, 6, 1, 68, -80, 11, -1, -19, 2, 81, -74, -11, 46, -38, 7, -12, -4, 7, 70};

  private VKSecureEditText editText;

  public LayoutRefreshListener(VKSecureEditText secureEditText) {
    this.editText = secureEditText;
  }

  @Override
  @SuppressLint("WrongCall")
  public final void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
    VKSecureEditText.refreshLayoutState(this.editText);
    // The bounds passed on belong to the view that changed, not to the edit text; calling onLayout
    // directly is why WrongCall is suppressed.
    if (VKSecureEditText.refreshLayoutState(this.editText)) {
      this.editText.onLayout(true, left, top, right, bottom);
    }
  }
}
