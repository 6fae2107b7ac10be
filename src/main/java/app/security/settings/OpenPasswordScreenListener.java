/*
 * Click handler on SettingsFragment that opens a fresh ResetPasswordFragment through navigateTo on
 * each click.
 */
package app.security.settings;

import android.view.View;

public final class OpenPasswordScreenListener implements View.OnClickListener {
    public final SettingsFragment settingsFragment;


    public OpenPasswordScreenListener(SettingsFragment settingsFragment) {
        this.settingsFragment = settingsFragment;
    }

    @Override
    public void onClick(View v) {
        final SettingsFragment fragment = this.settingsFragment;
        fragment.navigateTo(new ResetPasswordFragment());
    }
}
