// Stand-in for androidx.lifecycle.ViewModelStore (AndroidX Lifecycle, not served here).
// Holds an owner's ViewModels by key until the owner is finished.
package androidx.lifecycle;

import java.util.HashMap;

public class ViewModelStore {
    private final HashMap<String, ViewModel> map = new HashMap<>();

    final ViewModel get(String key) {
        return map.get(key);
    }

    final void put(String key, ViewModel viewModel) {
        ViewModel old = map.put(key, viewModel);
        if (old != null) {
            old.clear();
        }
    }

    public final void clear() {
        for (ViewModel vm : map.values()) {
            vm.clear();
        }
        map.clear();
    }
}
