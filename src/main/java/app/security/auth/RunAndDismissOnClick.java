/*
 * Runs its action on click and then dismisses the dialog, in that order; a null action throws
 * before the dismiss.
 */
package app.security.auth;

import android.app.Dialog;
import android.view.View;

public final class RunAndDismissOnClick implements View.OnClickListener {
    public final Runnable action;
    public final Dialog dialog;

    public RunAndDismissOnClick(Runnable action_, Dialog dialog_) {
        action = action_;
        dialog = dialog_;
    }

    @Override
    public void onClick(View v) {
        action.run();
        dialog.dismiss();
    }
}
