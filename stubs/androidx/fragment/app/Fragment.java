// Stand-in for androidx.fragment.app.Fragment (AndroidX Fragment library, not served here).
// It is the framework's android.app.Fragment, so a fragment really attaches, inflates its view,
// gets its arguments and keeps a back stack through android.app.FragmentManager.
// getActivity() is the framework's final method and returns Activity; requireActivity() gives
// the host as FragmentActivity, as in AndroidX. It keeps its own ViewModels until destroyed.
package androidx.fragment.app;

import android.app.Activity;

import androidx.lifecycle.ViewModelStore;
import androidx.lifecycle.ViewModelStoreOwner;

public class Fragment extends android.app.Fragment implements ViewModelStoreOwner {
    private ViewModelStore viewModelStore;

    public Fragment() {
    }

    public final FragmentActivity requireActivity() {
        Activity activity = getActivity();
        if (activity == null) {
            throw new IllegalStateException("Fragment " + this + " not attached to an activity.");
        }
        return (FragmentActivity) activity;
    }

    @Override
    public ViewModelStore getViewModelStore() {
        if (viewModelStore == null) {
            viewModelStore = new ViewModelStore();
        }
        return viewModelStore;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Activity activity = getActivity();
        if (viewModelStore != null && (activity == null || !activity.isChangingConfigurations())) {
            viewModelStore.clear();
        }
    }
}
