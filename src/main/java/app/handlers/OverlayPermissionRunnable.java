/*
 * Runnable that opens the system settings screen for this app's draw-over-other-apps permission,
 * started for a result from LaunchActivity.
 */
package app.handlers;

import android.content.Intent;
import android.net.Uri;

import app.util.TextUtil;

import com.lorsatix.cybersecure.android.LaunchActivity;

public final class OverlayPermissionRunnable implements Runnable {
    public final LaunchActivity activity;

    public OverlayPermissionRunnable(LaunchActivity launchActivity) {
        this.activity = launchActivity;
    }

    @Override // java.lang.Runnable
    public final void run() {
        LaunchActivity launchActivity = this.activity;

        // Builds the same "package:" plus package name URI and uses the same request code 16656 as
        // LoginOverlayPermissionRunnable, but started from LaunchActivity.
        launchActivity.startActivityForResult(new Intent("android.settings.action.MANAGE_OVERLAY_PERMISSION", Uri.parse(TextUtil.startBuilder("package:").append(launchActivity.getPackageName()).toString())), 16656);
    }
}
