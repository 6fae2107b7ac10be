/*
 * One-shot layout listener that repositions the secure keyboard popup once the anchor view has
 * been laid out. It unregisters itself first; then, only if the edit text's popup exists and is
 * showing, it moves the popup to the anchor's horizontal position and width and to a vertical
 * position 220dp above the bottom of the usable screen, expressed relative to the top of the root
 * view.
 */
package com.caldefen.android;

import android.graphics.Point;
import android.view.View;

import com.caldefen.android.secure.keyboard.VKSecureEditText;

public final class PopupPositionListener implements View.OnLayoutChangeListener {

  private static final byte[] encodedData = new byte[]{125, 5, -64, 1, -12, 2, 63, -72, 11, 6, -20, 75, -51, -13, 10, -14, 3, 6, 5, 54,
      -69, 14, 2, -18, 3, 13, 55, -61, 6, -20, 23, -13, 14, -17, 14, 54, -40, 11, -8, -18, 2, -18, 3, 13, 32, -31,
      -5, -11, 32, -17, -19, 4, 11, -7, -8, 36, -18, 2, -18, 3, 13, 26, -26, -20, 23, -13, 14, -17, 14, 68, -84,
      2, 17, -13, -5, 7, 11, -19, 15, 21, -31, -1, 27, -27, 26, -19, 4, -18, 87, -83, 16, -15, 13, 0, -9, 23, -18,
      5, -16, 12, 46, 26, 11, -7, -8, 36, -18, 2, -18, 3, 13, 26, -26, -20, 23, -13, 14, -17, 14, 68, -84, 2, 17,
      -13, -5, 7, 11, -19, 15, 21, -31, -1, 27, -27, 26, -19, 4, -18, 87, -77, 34, -26, -20, 23, -13, 14, -17, 14,
      21, -23, 0, -13, 14, -15, 76, -81, 41, 1, -4, 42, -17, 26, 11, -7, -8, 36, -18, 2, -18, 3, 13, 26, -26, -20,
      23, -13, 14, -17, 14, 68, -84, 2, 17, -13, -5, 7, 11, -19, 15, 21, -31, -1, 27, -27, 26, -19, 4, -18, 87,
      -84, 2, 17, -13, -5, 7, 11, -19, 15, 21, -31, -1, 27, -27, 26, -19, 4, -18, 87, -88, 40, 1, -4, 25, 26};

  private VKSecureEditText editText;
  private View anchorView;

  public PopupPositionListener(VKSecureEditText secureEditText, View view) {
    this.editText = secureEditText;
    this.anchorView = view;
  }

  @Override
  public final void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
    // Removed before anything else, so it fires for just one layout pass per registration; the
    // listener must be added again to reposition later.
    this.anchorView.removeOnLayoutChangeListener(this);
    if (VKSecureEditText.getKeyboardPopup(this.editText) != null && VKSecureEditText.getKeyboardPopup(this.editText).isShowing()) {
      int[] rootLocation = new int[2];
      this.editText.getRootView().getLocationOnScreen(rootLocation);
      Point appUsableScreenSize = this.editText.getAppUsableScreenSize();
      // Subtracting the root's screen top converts a screen coordinate into the root's frame. For
      // example, a usable height of 2000 px, a root top of 100 and 605 px for 220dp give 2000 -
      // 100 - 605 = 1295.
      int popupY = (appUsableScreenSize.y - rootLocation[1]) - VKSecureEditText.convertDpToPixel(220.0f);
      // Position and width come from the anchor given to the constructor, not from the view that
      // reported the change.
      view = this.anchorView;
      int popupX = VKSecureEditText.getPopupX(this.editText, view);
      int popupWidth = VKSecureEditText.getPopupWidth(this.editText, view);
      VKSecureEditText.getKeyboardPopup(this.editText).update(popupX, popupY, popupWidth, -1);
    }
  }

}
