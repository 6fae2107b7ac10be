/*
 * Sends troubleshooting logs through the VTap instance when the settings button is tapped and
 * reports the outcome in an OK dialog. The button and activity navigation are disabled first.
 * sendTroubleshootingLogs returns an int code, and only the one value tested below counts as
 * success. The dialogs get EnableButtonRunnable or EnableButtonRunnable2 with the button as their
 * follow-up.
 */
package app.security.settings;

import android.view.View;
import android.widget.Button;

import app.security.auth.VTapManager;

import com.lorsatix.cybersecure.android.R;

public final class SendTroubleshootingLogsListener implements View.OnClickListener {
    public final Button button;
    public final SettingsFragment settingsFragment;


    public SendTroubleshootingLogsListener(SettingsFragment settingsFragment, Button button) {
        this.settingsFragment = settingsFragment;
        this.button = button;
    }

    @Override
    public void onClick(View v) {
        final SettingsFragment fragment = this.settingsFragment;
        final Button button = this.button;
        button.setEnabled(false);
        fragment.activity.setNavigationEnabled(false);
        // The call returns its code directly, so it completes on the click thread before any
        // dialog is shown.
        int result = VTapManager.getInstance(v.getContext()).vtap.sendTroubleshootingLogs();
        boolean success = result == 40502;

        fragment.activity.setNavigationEnabled(false);
        if (success) {
            fragment.store.showOkDialog(fragment.activity, fragment.getString(R.string.success), fragment.getString(R.string.alert_troubleshooting_logs), false, new EnableButtonRunnable(fragment, button));
        } else {
            fragment.store.showOkDialog(fragment.activity, fragment.getString(R.string.error), fragment.getString(R.string.alert_troubleshooting_logs_fail), false, new EnableButtonRunnable2(fragment, button));
        }
        // Navigation is turned back on right after the dialog is requested, not when it is
        // dismissed; the button stays disabled.
        fragment.activity.setNavigationEnabled(true);
    }
}
