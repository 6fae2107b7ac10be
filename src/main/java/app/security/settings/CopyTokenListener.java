/*
 * Copies the push token shown by AboutFragment.showPushToken to the clipboard on tap and confirms
 * with a short toast.
 */
package app.security.settings;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.widget.Toast;

public final class CopyTokenListener implements View.OnClickListener {
    public final AboutFragment fragment;
    public final String token;


    public CopyTokenListener(AboutFragment fragment, String token) {
        this.fragment = fragment;
        this.token = token;
    }

    @Override
    public void onClick(View v) {
        ClipboardManager clipboard = (ClipboardManager) this.fragment.getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
        // The label is "csec-" followed by the token itself, so token abc gives label csec-abc;
        // the clip text is the token.
        clipboard.setPrimaryClip(ClipData.newPlainText("csec-"+token, this.token));
        Toast.makeText(this.fragment.getActivity(), "Token copied to clipboard.", Toast.LENGTH_SHORT).show();
    }
}
