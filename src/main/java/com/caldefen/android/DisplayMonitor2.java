package com.caldefen.android;

import android.content.Context;
import android.hardware.display.DisplayManager.DisplayListener;

/**
 * Forwards display events to DisplayMonitor. Added displays are flagged pending, changed ones are
 * not, and removals are ignored.
 */
public class DisplayMonitor2 implements DisplayListener {
    private Context context;
    private DisplayMonitor dm;
    DisplayMonitor2(DisplayMonitor displayMonitor, Context context){
        this.context = context;
        dm = displayMonitor;
    }


    @Override
    public void onDisplayAdded(int displayId) {
            DisplayMonitor.dispatchDisplayCheck(dm, displayId, true, this.context);
    }

    @Override
    public void onDisplayChanged(int displayId) {
            DisplayMonitor.dispatchDisplayCheck(dm, displayId, false, this.context);
    }

    @Override
    public void onDisplayRemoved(int displayId) {

    }
}
