/*
 * Shows the app's custom dialogs. One has a single OK button and one has yes/no choices. Both use
 * a transparent window background, so the layout draws its own shape. Both ignore touches outside
 * the dialog, so a button is the intended way to close it. Click handling goes to separate
 * listener classes that receive the dialog itself.
 */
package app.security.auth;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.widget.Button;
import android.widget.TextView;

import com.lorsatix.cybersecure.android.R;

public class DialogHelper {

    /**
     * The title and content are literal strings here. The listener receives finishApp, the
     * activity, onClick and the dialog. The layout must contain title, content and okay views, or
     * the view lookups return null and setText fails.
     */
    public void showOkDialog(final Activity activity, final String title, final String content, final Boolean finishApp,
                             final Runnable onClick) {

        final Dialog dialog = new Dialog(activity);
        dialog.setContentView(R.layout.win_layout_dialog);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setCanceledOnTouchOutside(false);
        final TextView dialogTitle = dialog.findViewById(R.id.title);
        dialogTitle.setText(title);
        final TextView dialogContent = dialog.findViewById(R.id.content);
        dialogContent.setText(content);
        final Button okButton = dialog.findViewById(R.id.okay);
        okButton.setOnClickListener(
                new DialogDismissListener(finishApp, activity, onClick, dialog));
        dialog.show();

    }

    /**
     * Unlike showOkDialog, title, yesText and noText are string resource IDs passed to
     * setText(int). Only content is literal text.
     */
    public void showYesNoDialog(final Activity activity, final int title, final String content, final int yesText, final int noText,
                                final Runnable onYesClicked, final Runnable onNoClicked) {

        final Dialog dialog = new Dialog(activity);
        dialog.setContentView(R.layout.win_layout_dialog_multi);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setCanceledOnTouchOutside(false);
        final TextView dialogTitle = dialog.findViewById(R.id.title);
        dialogTitle.setText(title);
        final TextView dialogContent = dialog.findViewById(R.id.content);
        dialogContent.setText(content);
        final TextView yes = dialog.findViewById(R.id.yes);
        final TextView no = dialog.findViewById(R.id.no);

        yes.setText(yesText);
        no.setText(noText);

        // The two buttons use different listener classes, each given its own runnable and the same
        // dialog.
        yes.setOnClickListener(new RunAndDismissClickListener(onYesClicked, dialog));
        no.setOnClickListener(new RunAndDismissOnClick(onNoClicked, dialog));

        dialog.show();
    }


}
