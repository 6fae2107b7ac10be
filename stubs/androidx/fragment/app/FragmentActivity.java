// Stand-in for androidx.fragment.app.FragmentActivity (AndroidX Fragment library, not served here).
// An android.app.Activity whose support fragment manager hands the work to the framework's
// android.app.FragmentManager; it also keeps the activity's ViewModels.
package androidx.fragment.app;

import android.app.Activity;

import androidx.lifecycle.ViewModelStore;
import androidx.lifecycle.ViewModelStoreOwner;

public class FragmentActivity extends Activity implements ViewModelStoreOwner {
    private FragmentManager supportFragmentManager;
    private ViewModelStore viewModelStore;

    public FragmentManager getSupportFragmentManager() {
        if (supportFragmentManager == null) {
            supportFragmentManager = new FragmentManager(getFragmentManager());
        }
        return supportFragmentManager;
    }

    @Override
    public ViewModelStore getViewModelStore() {
        if (viewModelStore == null) {
            viewModelStore = new ViewModelStore();
        }
        return viewModelStore;
    }

    @Override
    public void onAttachFragment(android.app.Fragment fragment) {
        super.onAttachFragment(fragment);
        if (fragment instanceof Fragment) {
            onAttachFragment((Fragment) fragment);
        }
    }

    public void onAttachFragment(Fragment fragment) {
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (viewModelStore != null && !isChangingConfigurations()) {
            viewModelStore.clear();
        }
    }
}
