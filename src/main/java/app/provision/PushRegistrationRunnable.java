/*
 * Decides, on the UI thread, what to show after a push token failed to register. It first clears
 * the fragment's fromLogin and then checks whether the HMS Core package is installed and enabled.
 * If it is not, a yes/no dialog runs OpenHmsWebRunnable on OK. If it is, and the failed token was
 * an HMS token that is null or empty, a dialog offers OpenHmsSettingsRunnable. Skip in either
 * dialog completes provisioning through onProvisionSuccess.
 */
package app.provision;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.lorsatix.cybersecure.android.R;
import com.caldefen.android.vtap.PNSType;

public final class PushRegistrationRunnable implements Runnable {
    public final ProvisionFragment3 fragment;
    public final PNSType pushType;
    public final String token;

    public PushRegistrationRunnable(ProvisionFragment3 fragment, PNSType pushType, String token) {
        this.fragment = fragment;
        this.pushType = pushType;
        this.token = token;
    }

    @Override
    public final void run() {
        ProvisionFragment3 fragment = this.fragment;
        PNSType pushType = this.pushType;
        String token = this.token;

        boolean hmsEnabled = false;
        // Because fromLogin is cleared first, the !fromLogin checks below pass and
        // onProvisionSuccess opens MainActivity or PreWarn_Activity instead of loading
        // UnlockFragment.
        fragment.fromLogin = false;
        final PackageManager packageManager = fragment.getContext().getPackageManager();
        try {
            // A missing package throws NameNotFoundException and leaves hmsEnabled false. An
            // installed but disabled package also gives false.
            final ApplicationInfo hmsCoreInfo = packageManager.getApplicationInfo(
                    "com.huawei.hwid", 0);
            hmsEnabled = hmsCoreInfo.enabled;
        } catch (PackageManager.NameNotFoundException e) {
            // HMS Core is not installed
        }
        if (!hmsEnabled) {

            final String message = fragment.getString(R.string.redirect_to_hms);
            if (!fragment.fromLogin) {
                fragment.dialogHelper.showYesNoDialog(fragment.getActivity(), R.string.info, message,
                        R.string.ok, R.string.skip, new OpenHmsWebRunnable(fragment), () -> {
                            fragment.onProvisionSuccess();
                        }
                );
            }
        } else {
            // With HMS Core enabled, a failed FCM token or a non-empty HMS token shows no dialog
            // here.
            if (pushType == PNSType.HMS) {
                if ((token == null || token.isEmpty()) && !fragment.fromLogin) {
                    fragment.dialogHelper.showYesNoDialog(
                            fragment.getActivity(),
                            R.string.info,
                            "Failed to retrieve HMS push token. \n\nClick HMS Settings to clear storage by going to:\nStorage > Manage Storage > Clear data.\n\nClick SKIP to go to 6 digit OTP.",
                            R.string.hms_settings,
                            R.string.skip,
                            new OpenHmsSettingsRunnable(fragment),
                            () -> {
                                fragment.onProvisionSuccess();
                            }
                    );
                }
            }
        }
    }
}
