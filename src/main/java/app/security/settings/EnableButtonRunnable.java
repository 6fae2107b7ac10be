/*
 * Runnable that re-enables the given button and turns navigation back on through the settings
 * fragment's activity. requireNonNull fails fast if it was built without a fragment.
 */
package app.security.settings;

import android.widget.Button;

import java.util.Objects;

public final class EnableButtonRunnable implements Runnable {
  public final SettingsFragment fragment;
  public final Button button;

  @Override
  public final void run() {
    SettingsFragment fragment = this.fragment;
    Button button = this.button;
    Objects.requireNonNull(fragment);
    button.setEnabled(true);
    fragment.activity.setNavigationEnabled(Boolean.TRUE);
  }

  public EnableButtonRunnable(SettingsFragment fragment, Button button) {
    this.fragment = fragment;
    this.button = button;
  }
}
