/*
 * Guards the app against overlays from other apps. showOverlays and hideOverlays post their work
 * to the main looper; below Android S that work adds or removes two transparent windows through
 * the WindowManager, and from S on it toggles Window.setHideOverlayWindows on an activity taken
 * from GuardState.overlayActivity. A touch on the full-screen window reported at or below the
 * origin, and every hide, sends a local broadcast that is also written to the GuardState log
 * database when one is set. All action, service and permission strings are rebuilt at run time
 * from the class's byte table.
 */
package com.caldefen.android;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

import com.caldefen.android.internal.vguard.cache.DatabaseHandler;
import com.caldefen.android.vguard.LocalBroadcastManager;

import java.lang.ref.WeakReference;

public final class OverlayWindowController implements View.OnTouchListener{
    /**
     * decodeString reads these entries both as start values and as per-character steps, so
     * changing or reordering any entry changes every string built from that stretch of the table.
     */
    private static final byte[] encodedStrings = {21, -52, -23, -128, 9, 4, -22, 73, -53, -15, 8, -16, 1, 4, 3, 52, -74, 13, -16, 18, -19, 12, 52, -42, 13, -16, 18, -19, 12, -29, 14, -9, 15, -15, 4, 9, -26, -8, 25, -3, -17, 13, 0, -19, 13, -1, -75, -7, 3, -13, 38, -23, -26, 8, -8, -1, 34, -19, -19, 15, -14, -27, 69, -13, -42, -29, -8, 16, -7, 70, -79, 6, 41, 24, -37, -2, 66, -78, 9, -26, 8, -8, -1, -1, 81, -85, -4, 16, -2, -4, -16, -2, -37, -2, 66, -78, 9, -26, 8, -8, -1, -1, 81, -72, 3, -10, -5, 5, -1, -50, 1, 12, -5, -1, 0, -20, -3, 82, -21, -10, -4, -9, 15, 67, -78, 9, -26, 8, -8, -1, -1, 81, -72, 3, -10, -5, 5, -1, 66, -39, -53, 19, -4, -13, -6, 9, -8, -1, 50, 11, -10, -4, -9, 15, 13, -21, 2, -20, 85, -78, 9, -26, 8, -8, -1, -1, 81, -81, -9, 15, -15, 4, 9, -26, 33, -21, 2, -20, 85, -72, 3, -10, -5, 5, -1, 40, 10, -15, 8, -16, 1, 4, 3, 52, -68, 9, -15, 3, 2, -12, -2, 8, -8, -1, 62, -28, -3, 3, -3, -28, 14, -9, 15, -15, 4, 9, -26, -8, 6, 12, -7, 8, -13, -10, 2, -21, -10, -4, -9, 15, 67, -78, 9, -26, 8, -8, -1, -1, 81, -85, -4, 16, -2, -4, -16, -2, -41, 15, -15, 4, 9, -26, 51, -35, -17, 13, 0, -19, 9, -8, -1, 9, 4, -22, 73, -53, -15, 8, -16, 1, 4, 3, 52, -74, 13, -16, 18, -19, 12, 52, -42, 13, -16, 18, -19, 12, -29, 10, -3, 3, -3, -17, 14, -9, 15, -15, 4, 9, -26, -8, 10, 12, -15, -6, 11, 4, -4, -21, -10, -4, -9, 15, 67, -78, 9, -26, 8, -8, -1, -1, 81, -72, 3, -10, -5, 5, -1, 11, -10, -4, -9, 15, 13, -21, 2, -20, 85, -78, 9, -26, 8, -8, -1, -1, 81, -80, 11, -23, 11, 0, 4, -21, 9, -8, -1, 22, -21, 2, -20, 85, -72, 3, -10, -5, 5, -1, 40, 12, -7, 8, -13, -10};

    private final Context appContext;
    private final Handler mainHandler;
    private LinearLayout fullScreenView;
    private LinearLayout bottomBarView;
    private WindowManager.LayoutParams fullScreenParams;
    private WindowManager.LayoutParams bottomBarParams;
    /**
     * Set only by showOverlays, and held weakly so a finished activity can be collected; from
     * Android S on it is the only way the overlay code reaches a window.
     */
    private WeakReference activityRef;

    public OverlayWindowController(Context context) {
        this.appContext = context.getApplicationContext();
        this.mainHandler = new Handler(context.getMainLooper());
        // TYPE_APPLICATION_OVERLAY from O on, TYPE_SYSTEM_ALERT before.
        int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        // The full-screen window can neither take focus nor receive touches, so input still
        // reaches the app below it, while FLAG_WATCH_OUTSIDE_TOUCH lets it be told about touches
        // outside it.
        this.fullScreenParams =
                new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
                        WindowManager.LayoutParams.MATCH_PARENT, type,
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                                | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                                | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM
                                | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
                        PixelFormat.TRANSLUCENT);
        // A second, 20-pixel-high strip that is not focusable but, unlike the full-screen window,
        // is not marked untouchable; gravity pins it to the bottom edge.
        this.bottomBarParams =
                new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, 20, type,
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        this.bottomBarParams.gravity = Gravity.BOTTOM;
        // Both views are built on the application context with a transparent background, so adding
        // them changes nothing the user sees.
        this.fullScreenView = new LinearLayout(this.appContext);
        this.fullScreenView.setBackgroundColor(ContextCompat.getColor(this.appContext, android.R.color.transparent));
        this.bottomBarView = new LinearLayout(this.appContext);
        this.bottomBarView.setBackgroundColor(ContextCompat.getColor(this.appContext, android.R.color.transparent));
    }

    /**
     * Called on any thread: window changes run on the main looper through mainHandler. If
     * GuardState holds no live activity, the previously saved activityRef is kept.
     */
    public final void showOverlays() {
        WeakReference currentActivity = GuardState.overlayActivity;
        if (currentActivity != null) {
            Activity activity = (Activity) currentActivity.get();

            if (activity != null)
                this.activityRef = new WeakReference(activity);
        }
        this.mainHandler.post(() -> addOverlays());
    }

    /**
     * The removal is posted too, so it runs after any show that was posted before it.
     */
    public final void hideOverlays() {
        this.mainHandler.post(() -> removeOverlays());
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public final boolean onTouch(View view, MotionEvent event) {
        // Coordinates are cut to whole pixels before the test, so a value such as -0.5 becomes 0
        // and counts as the origin.
        int x = (int) event.getX();
        int y = (int) event.getY();

        // Both coordinates must be at or below zero. A touch at (0, 0) sends the broadcast, while
        // (0, 15) does not.
        if (x <= 0 && y <= 0) {
            broadcastAction(decodeString(encodedStrings[5], encodedStrings[12], encodedStrings[42]));
        }

        // Every touch is reported as consumed, whether or not a broadcast was sent.
        return true;
    }

    /**
     * Runs on the main looper. The listener is attached before the view is added, so the first
     * touch the window receives already reaches onTouch.
     */
    private void addOverlays() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            if (this.fullScreenView != null) {
                this.fullScreenView.setOnTouchListener(this);
            }

            // The window service name comes from decodeString; if the lookup gives null, nothing
            // is added.
            WindowManager windowManager = (WindowManager) this.appContext.getSystemService(
                    decodeString(encodedStrings[72], encodedStrings[42], encodedStrings[42] | 0x16b));

            if (windowManager != null) {
                if (this.fullScreenView != null && this.fullScreenParams != null) {
                    try {
                        // Removing first lets a second show re-add the view instead of failing
                        // because it is already attached. When the view is not attached,
                        // removeView throws, and that exception is dropped.
                        windowManager.removeView(this.fullScreenView);
                    } catch (Exception exception) {
                    }
                    try {
                        windowManager.addView(this.fullScreenView, this.fullScreenParams);
                    } catch (Exception exception) {
                    }
                }

                // Handled like the full-screen view, each call in its own try, so a failure with
                // one view does not stop work on the other.
                if (this.bottomBarView != null && this.bottomBarParams != null) {
                    try {
                        windowManager.removeView(this.bottomBarView);
                    } catch (Exception exception) {
                    }
                    try {
                        windowManager.addView(this.bottomBarView, this.bottomBarParams);
                    } catch (Exception exception) {
                    }
                }
            }
        } else {
            // From Android S on, no windows are added; blocking overlays depends only on the saved
            // activity.
            applyHideOverlayWindows(true);
        }
    }

    private void removeOverlays() {
        // The broadcast and its log entry go out before the version check, so every hide sends
        // them on every Android version.
        broadcastAction(decodeString(encodedStrings[42], encodedStrings[12], encodedStrings[12] | 0x100));

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            if (this.fullScreenView != null) {
                // The listener is detached before the views are removed, so no touch reaches
                // onTouch after a hide.
                this.fullScreenView.setOnTouchListener(null);
            }

            WindowManager windowManager = (WindowManager) this.appContext.getSystemService(
                    decodeString(encodedStrings[72], encodedStrings[42], encodedStrings[42] | 0x16b));

            if (windowManager != null) {
                // Both removals share one try: if removing the full-screen view throws, the bottom
                // strip is not removed in that call.
                try {
                    if (this.fullScreenView != null) {
                        windowManager.removeView(this.fullScreenView);
                    }

                    if (this.bottomBarView != null) {
                        windowManager.removeView(this.bottomBarView);
                    }
                } catch (Exception exception) {
                }
            }
        } else {
            applyHideOverlayWindows(false);
        }
    }

    @SuppressLint({"MissingPermission"})
    private void applyHideOverlayWindows(boolean hideOverlays) {
        // Does nothing when the activity has been collected or showOverlays never saved one.
        Activity activity = this.activityRef != null ? (Activity) this.activityRef.get() : null;

        if (activity != null) {
            boolean havePermission = false;

            // havePermission stays false below Android S, so setHideOverlayWindows, which exists
            // only from S on, is called only on S and later.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // The permission name is decoded at run time; it is checked against the activity's
                // application context.
                havePermission = ContextCompat.checkSelfPermission(
                        activity.getApplicationContext(),
                        decodeString(encodedStrings[10], encodedStrings[355], encodedStrings[355] | 0xa1)) == PackageManager.PERMISSION_GRANTED;
            }

            if (havePermission) {
                activity.getWindow().setHideOverlayWindows(hideOverlays);
            }
        }
    }

    /**
     * Sends the action locally through LocalBroadcastManager, then logs the decoded prefix plus
     * the action.
     */
    private void broadcastAction(String action) {
        Intent intent = new Intent(action);

        LocalBroadcastManager.getInstance(this.appContext).sendBroadcast(intent);

        // GuardState.databaseHandler is read again into a local, so the null check and the addLog
        // call act on the same object even if the field changes in between.
        if (GuardState.databaseHandler != null) {
            String cacheKey = GuardState.cacheKey;
            String logMessage = decodeString(-encodedStrings[74], -encodedStrings[8], 105) + intent.getAction();
            DatabaseHandler databaseHandler = GuardState.databaseHandler;

            if (databaseHandler != null && cacheKey != null && logMessage != null) {
                // true is passed for this entry, whereas SslTrustHelper passes false when logging
                // a failure.
                databaseHandler.addLog(cacheKey, logMessage, true);
            }
        }
    }

    // Decodes a string from the encoded table.
    private static String decodeString(int numBytes, int consVal, int rollKey) {
        // Rebuilds a string of 47 - numBytes characters: the first char is 119 - consVal, and each
        // later one is the previous value minus encodedStrings[rollKey + 4] minus 2, with rollKey
        // going up by one per character. For example, numBytes 44 and consVal 9 give a 3-character
        // string starting at 110.
        consVal = 119 - consVal;
        byte[] buffer = new byte[47 - numBytes];

        int pos = 0;

        while (true) {
            buffer[pos] = (byte) consVal;

            int next = pos + 1;

            if (pos != buffer.length - 1) {
                consVal = consVal - encodedStrings[rollKey + 4] - 2;
                pos = next;
                rollKey++;
            } else {
                // Each byte becomes a char whose high byte is 0, and intern() gives the shared
                // pooled instance, so repeated decodes do not pile up copies.
                return new String(buffer, 0).intern();
            }
        }
    }
}
