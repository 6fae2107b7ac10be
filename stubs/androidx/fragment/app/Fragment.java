// Stand-in for androidx.fragment.app.Fragment (AndroidX Fragment library, not served here).
// It is the framework's android.app.Fragment, so a fragment really attaches, inflates its view,
// gets its arguments and keeps a back stack through android.app.FragmentManager.
// getActivity() is the framework's final method and returns Activity; requireActivity() gives
// the host as FragmentActivity, as in AndroidX.
package androidx.fragment.app;

import android.app.Activity;

public class Fragment extends android.app.Fragment {

    public Fragment() {
    }

    public final FragmentActivity requireActivity() {
        Activity activity = getActivity();
        if (activity == null) {
            throw new IllegalStateException("Fragment " + this + " not attached to an activity.");
        }
        return (FragmentActivity) activity;
    }
}
