package app.security.settings;

import android.content.Intent;
import android.net.Uri;

/**
 * Runnable that opens the HMS web page in a browser through a VIEW intent and then finishes the
 * hosting activity.
 */
public final class OpenHmsPageRunnable implements Runnable {
    public final ChangePushProviderFragment owner;

    public OpenHmsPageRunnable(ChangePushProviderFragment owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        ChangePushProviderFragment owner = this.owner;
        
        // Opens the HMS page in the browser and closes the activity
        Intent intent = new Intent("android.intent.action.VIEW", Uri.parse("https://secure-portal.example/hms"));
        owner.startActivity(intent);
        // finish() runs straight after startActivity, so the current activity closes while the
        // browser opens instead of staying underneath it.
        owner.getActivity().finish();
    }
}
