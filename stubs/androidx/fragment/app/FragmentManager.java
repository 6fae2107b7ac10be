// Stand-in for androidx.fragment.app.FragmentManager (AndroidX Fragment library, not served here).
// Wraps the host activity's android.app.FragmentManager.
package androidx.fragment.app;

public class FragmentManager {
    final android.app.FragmentManager fragmentManager;

    FragmentManager(android.app.FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;
    }

    public FragmentTransaction beginTransaction() {
        return new FragmentTransaction(fragmentManager.beginTransaction());
    }

    public int getBackStackEntryCount() {
        return fragmentManager.getBackStackEntryCount();
    }
}
