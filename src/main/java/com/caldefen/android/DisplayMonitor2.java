/*
 * Passes DisplayManager callbacks to its DisplayMonitor: an added display goes to
 * dispatchDisplayCheck, a removed one leaves the monitor's deferred set, and changes are ignored.
 */
package com.caldefen.android;

import android.content.Context;
import android.hardware.display.DisplayManager;

public final class DisplayMonitor2 implements DisplayManager.DisplayListener {

  private static final byte[] encodedData = new byte[]{51, 117, -14, -75, 8, -33, 46, 19, 6, 5, -2, 33, -45, 46, 2, 22, 2, 7, 8, -33, -17, 22, -4, 8, -33, 46, 19, 6, 5, -2, 33, -30, 28, 17, 11, 16, -8, 8, -33, -17, 8, -33, 46, 19, 6, 5, -2, 33, -47, 44, 9, 10, 8, -33, -17};

  private Context context;

  private DisplayMonitor owner;

  public DisplayMonitor2(DisplayMonitor owner, Context context) {
    this.owner = owner;
    this.context = context;
  }

  @Override
  public final void onDisplayAdded(int displayId) {
    // The flag is true when, at callback time, the manager already returns no display for the new
    // id.
    boolean secDisplayPresent = DisplayMonitor.getDisplayManager(this.owner).getDisplay(displayId) == null;

    DisplayMonitor.dispatchDisplayCheck(this.owner, displayId, secDisplayPresent, this.context);
  }

  @Override
  public final void onDisplayChanged(int displayId) {
  }

  @Override
  public final void onDisplayRemoved(int displayId) {
    // The id leaves the deferred set only once the manager confirms the display is gone.
    if (DisplayMonitor.getDisplayManager(this.owner).getDisplay(displayId) == null) {
      DisplayMonitor.getDeferredDisplayIds(this.owner).remove(displayId);
    }
  }

}
