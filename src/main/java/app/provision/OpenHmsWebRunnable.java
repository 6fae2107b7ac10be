/*
 * Runnable that opens a fixed web address with an ACTION_VIEW intent started from the fragment,
 * then finishes the hosting activity.
 */
package app.provision;

import android.content.Intent;
import android.net.Uri;

public final class OpenHmsWebRunnable implements Runnable {
    public final ProvisionFragment3 fragment;

    public OpenHmsWebRunnable(ProvisionFragment3 fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void run() {
        Intent intent = new Intent("android.intent.action.VIEW");
        intent.setData(Uri.parse("https://otp.example/hms"));
        fragment.startActivity(intent);
        fragment.getActivity().finish();
    }
}
