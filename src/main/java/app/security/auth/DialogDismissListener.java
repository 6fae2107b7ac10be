/*
 * Click handler for a dialog button: it optionally sends a back press to the activity, then runs
 * the optional confirm action, and dismisses the dialog last.
 */
package app.security.auth;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;

public final class DialogDismissListener implements View.OnClickListener {
    public final Boolean backPressEnabled;
    public final Activity activity;
    public final Runnable onConfirm;
    public final Dialog dialog;

    public DialogDismissListener(Boolean backPressEnabled_,
                                 Activity activity_,
                                 Runnable onConfirm_,
                                 Dialog dialog_) {
        backPressEnabled = backPressEnabled_;
        activity = activity_;
        onConfirm = onConfirm_;
        dialog = dialog_;
    }

    @Override
    public void onClick(View v) {
        // backPressEnabled is unboxed here, so it must not be null.
        if (backPressEnabled) {
            activity.onBackPressed();
        }
        if (onConfirm != null) {
            onConfirm.run();
        }
        dialog.dismiss();
    }
}
