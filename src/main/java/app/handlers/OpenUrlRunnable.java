/*
 * Runnable that opens its stored URL with an ACTION_VIEW intent from the LaunchActivity reached
 * through a Redirect. It then closes that activity and the activities below it that share its
 * affinity.
 */
package app.handlers;

import android.content.Intent;
import android.net.Uri;

import com.lorsatix.cybersecure.android.LaunchActivity;

public final class OpenUrlRunnable implements Runnable {
    public final LaunchActivity.Redirect outer;
    public final String url;

    public OpenUrlRunnable(LaunchActivity.Redirect redirect, String url) {
        this.outer = redirect;
        this.url = url;
    }

    @Override // java.lang.Runnable
    public final void run() {
        LaunchActivity.Redirect redirect = this.outer;
        String url = this.url;
        Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(url));
        redirect.launchActivity.startActivity(intent);
        // finishAffinity comes after startActivity, so the view intent is sent while the launching
        // activity is still alive.
        redirect.launchActivity.finishAffinity();
    }
}
