/*
 * Runnable that shows an info dialog saying the HMS push token could not be fetched and telling
 * the user how to clear HMS storage.
 */
package app.security.settings;

import app.provision.OpenHmsSettingsRunnable;

import com.lorsatix.cybersecure.android.R;

public final class HmsTokenErrorRunnable implements Runnable {
    public final ChangePushProviderFragment owner;

    public HmsTokenErrorRunnable(ChangePushProviderFragment owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        ChangePushProviderFragment owner = this.owner;
        // OK runs OpenHmsSettingsRunnable with this fragment, while Cancel runs an empty lambda,
        // so cancelling does nothing beyond the dialog itself.
        owner.helper.showYesNoDialog(owner.activity, R.string.info, "Failed to retrieve HMS push token. \n\n" +
                "Click HMS Settings to clear storage by going to:\nStorage > Manage Storage > Clear data.",
                R.string.ok, R.string.cancel, new OpenHmsSettingsRunnable(owner), () -> { });
    }
}
