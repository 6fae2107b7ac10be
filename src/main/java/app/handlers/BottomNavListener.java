/*
 * Maps a bottom navigation item id to a newly created tab fragment and hands it to
 * MainActivity.showFragment. A new fragment instance is built each time one of the four known
 * items is selected, so a tab fragment is never reused between selections.
 */
package app.handlers;

import android.view.MenuItem;

import androidx.fragment.app.Fragment;

import app.activity.ui.ActivityFragment;
import app.inbox.ui.InboxFragment;
import app.otp.OtpFragment;
import app.security.settings.SettingsFragment;

import com.lorsatix.cybersecure.android.MainActivity;
import com.lorsatix.cybersecure.android.R;
import com.google.android.material.bottomnavigation.BottomNavigationView;

/**
 * Switches MainActivity's tabs: each bottom navigation item shows its fragment in frag_main.
 */
public final class BottomNavListener implements BottomNavigationView.OnNavigationItemSelectedListener {
    public final MainActivity activity;

    public BottomNavListener(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        Fragment fragment;
        int id = item.getItemId();
        if (id == R.id.navigation_otp) {
            fragment = new OtpFragment();
        } else if (id == R.id.navigation_activity) {
            fragment = new ActivityFragment();
        } else if (id == R.id.navigation_inboxContent) {
            fragment = new InboxFragment();
        } else if (id == R.id.navigation_settings) {
            fragment = new SettingsFragment();
        } else {
            // Returning false for any other id tells BottomNavigationView not to show that item as
            // selected, and showFragment is not called, so the visible fragment stays as it is.
            return false;
        }
        activity.showFragment(fragment);
        return true;
    }
}
