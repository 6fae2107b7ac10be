/*
 * Runnable that opens the system settings screen for this app's draw-over-other-apps permission,
 * started for a result from LoginActivity.
 */
package app.handlers;

import android.content.Intent;
import android.net.Uri;

import app.util.TextUtil;

import com.lorsatix.cybersecure.android.LoginActivity;

public final class LoginOverlayPermissionRunnable implements Runnable {
    public final LoginActivity activity;

    public LoginOverlayPermissionRunnable(LoginActivity loginActivity) {
        this.activity = loginActivity;
    }

    @Override // java.lang.Runnable
    public final void run() {
        LoginActivity loginActivity = this.activity;

        // The URI is "package:" followed by the app's own package name, which points the settings
        // screen at this app; request code 16656 comes back with the result in onActivityResult.
        loginActivity.startActivityForResult(new Intent("android.settings.action.MANAGE_OVERLAY_PERMISSION", Uri.parse(TextUtil.startBuilder("package:").append(loginActivity.getPackageName()).toString())), 16656);
    }
}
