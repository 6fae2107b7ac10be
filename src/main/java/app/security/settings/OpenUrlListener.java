/*
 * Click listener that opens its stored address with an ACTION_VIEW intent started from the
 * settings fragment's activity. If no installed app can handle the URI, startActivity throws
 * ActivityNotFoundException.
 */
package app.security.settings;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import androidx.fragment.app.Fragment;

import java.util.Objects;

public final class OpenUrlListener implements View.OnClickListener {
  public final SettingsFragment fragment;
  public final String url;

  @Override
  public final void onClick(View view) {
    Fragment fragment = this.fragment;
    String link = url;
    Objects.requireNonNull(fragment);
    Intent intent = new Intent("android.intent.action.VIEW");
    intent.setData(Uri.parse(link));
    fragment.getActivity().startActivity(intent);
  }

  public OpenUrlListener(SettingsFragment fragment, String url) {
    this.fragment = fragment;
    this.url = url;
  }
}
