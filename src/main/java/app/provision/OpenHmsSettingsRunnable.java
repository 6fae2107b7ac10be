package app.provision;

import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import androidx.fragment.app.Fragment;

public final class OpenHmsSettingsRunnable implements Runnable {
    public final Fragment fragment;

    public OpenHmsSettingsRunnable(Fragment fragment) {
        this.fragment = fragment;
    }

    /**
     * Opens the system settings page of HMS Core (com.huawei.hwid), where its storage can be cleared.
     */
    @Override
    public final void run() {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.fromParts("package", "com.huawei.hwid", null));
        fragment.startActivity(intent);
    }
}
