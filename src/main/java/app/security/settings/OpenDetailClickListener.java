package app.security.settings;

import android.view.View;

/**
 * Click listener that asks the settings fragment to navigate to a DownloadQrFragment, building a
 * new instance on every click.
 */
public final class OpenDetailClickListener implements View.OnClickListener {
    public final SettingsFragment owner;

    public OpenDetailClickListener(SettingsFragment owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(View view) {
        this.owner.navigateTo(new DownloadQrFragment());
    }
}
