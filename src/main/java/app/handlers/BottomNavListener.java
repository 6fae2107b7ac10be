package app.handlers;

import com.lorsatix.cybersecure.android.MainActivity;
import com.google.android.material.bottomnavigation.BottomNavigationView;

/**
 * Holds only the activity and adds no members beyond the constructor.
 */
public final class BottomNavListener implements BottomNavigationView.b_2 {
    public final MainActivity activity;

    public BottomNavListener(MainActivity mainActivity) {
        this.activity = mainActivity;
    }
}
