package app.security.settings;

import com.lorsatix.cybersecure.android.R;

/**
 * Runnable that shows a yes/no info dialog with the redirect text. OK runs OpenHmsPageRunnable,
 * and Cancel runs an empty lambda.
 */
public final class RedirectToHmsRunnable implements Runnable {
    public final ChangePushProviderFragment owner;

    public RedirectToHmsRunnable(ChangePushProviderFragment owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        ChangePushProviderFragment owner = this.owner;
        
        // Displays alert dialog to go to HMS page
        String message = owner.getString(R.string.redirect_to_hms_2);
        (owner.helper).showYesNoDialog(owner.activity, R.string.info, message,
                R.string.ok, R.string.cancel, new OpenHmsPageRunnable(owner), () -> { });
    }
}
