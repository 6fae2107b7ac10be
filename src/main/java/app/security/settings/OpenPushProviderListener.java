/*
 * Click listener that shows a new ChangePushProviderFragment through SettingsFragment.navigateTo.
 * Each tap creates a fresh fragment instance and adds it to the back stack.
 */
package app.security.settings;

import android.view.View;

import java.util.Objects;

public final class OpenPushProviderListener implements View.OnClickListener {
  public final SettingsFragment fragment;

  @Override
  public final void onClick(View view) {
    SettingsFragment fragment = this.fragment;
    Objects.requireNonNull(fragment);
    fragment.navigateTo(new ChangePushProviderFragment());
  }

  public OpenPushProviderListener(SettingsFragment fragment) {
    this.fragment = fragment;
  }
}
