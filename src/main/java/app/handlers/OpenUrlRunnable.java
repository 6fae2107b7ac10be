package app.handlers;

import android.content.Intent;
import android.net.Uri;

import com.lorsatix.cybersecure.android.LaunchActivity;

public final class OpenUrlRunnable implements Runnable {
    public final LaunchActivity.Redirect outer;
    public final String url;

    public OpenUrlRunnable(LaunchActivity.Redirect redirect, String str) {
        this.outer = redirect;
        this.url = str;
    }

    @Override // java.lang.Runnable
    public final void run() {
        LaunchActivity.Redirect redirect = this.outer;
        String str = this.url;
        // Uri.parse does not validate its input, so a malformed url still builds the intent.
        // startActivity throws if no app can handle it.
        Intent b11 = new Intent("android.intent.action.VIEW", Uri.parse(str));
        redirect.launchActivity.startActivity(b11);
        // The task is closed only after the link has been handed off.
        redirect.launchActivity.finishAffinity();
    }
}
