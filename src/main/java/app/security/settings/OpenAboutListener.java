/*
 * Click listener that opens a new AboutFragment in place of the settings screen through
 * SettingsFragment.navigateTo, which adds it to the back stack.
 */
package app.security.settings;

import android.view.View;

import java.util.Objects;

public final class OpenAboutListener implements View.OnClickListener {
  public final SettingsFragment fragment;

  @Override
  public final void onClick(View view) {
    SettingsFragment fragment = this.fragment;
    Objects.requireNonNull(fragment);
    fragment.navigateTo(new AboutFragment());
  }

  public OpenAboutListener(SettingsFragment fragment) {
    this.fragment = fragment;
  }
}
