// Stand-in for androidx.appcompat.app.AppCompatDelegate (AndroidX AppCompat, not served here).
// Sets the activity's action bar through the framework's Activity.setActionBar.
package androidx.appcompat.app;

import android.app.Activity;

import androidx.appcompat.widget.Toolbar;

public class AppCompatDelegate {
    private final Activity activity;

    AppCompatDelegate(Activity activity) {
        this.activity = activity;
    }

    public void setSupportActionBar(Toolbar toolbar) {
        activity.setActionBar(toolbar);
    }
}
