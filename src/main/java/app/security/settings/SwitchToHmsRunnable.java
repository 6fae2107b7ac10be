/*
 * Runnable that completes a switch to HMS by re-enabling the navigation view and send-push button,
 * updating the current-provider label and showing a short toast.
 */
package app.security.settings;

import android.widget.Toast;
import androidx.core.text.HtmlCompat;

import com.lorsatix.cybersecure.android.R;

public final class SwitchToHmsRunnable implements Runnable {
    public final ChangePushProviderFragment owner;

    public SwitchToHmsRunnable(ChangePushProviderFragment owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        ChangePushProviderFragment owner = this.owner;
        owner.navigationView.setEnabled(true);
        owner.sendPushButton.setEnabled(true);


        // The label reuses the current_push resource with "HMS" filled in and is rendered as
        // legacy HTML, like the label set from the token callback.
        String currentPush = owner.getString(R.string.current_push, "HMS");
        owner.currentPushView.setText(HtmlCompat.fromHtml(currentPush, HtmlCompat.FROM_HTML_MODE_LEGACY));

        Toast.makeText(owner.getContext(), "Successfully switch to HMS Push Provider.", Toast.LENGTH_SHORT).show();
    }
}
