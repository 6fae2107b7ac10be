// Stand-in for androidx.appcompat.app.AppCompatActivity (AndroidX AppCompat, not served here).
// The support action bar is the framework's: setSupportActionBar hands the Toolbar to
// Activity.setActionBar, so the activity's theme must have no window action bar, as with AppCompat.
package androidx.appcompat.app;

import android.app.ActionBar;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentActivity;

public class AppCompatActivity extends FragmentActivity {
    private AppCompatDelegate delegate;

    public AppCompatDelegate getDelegate() {
        if (delegate == null) {
            delegate = new AppCompatDelegate(this);
        }
        return delegate;
    }

    public void setSupportActionBar(Toolbar toolbar) {
        getDelegate().setSupportActionBar(toolbar);
    }

    public androidx.appcompat.app.ActionBar getSupportActionBar() {
        ActionBar actionBar = getActionBar();
        return actionBar == null ? null : new androidx.appcompat.app.ActionBar(actionBar);
    }
}
