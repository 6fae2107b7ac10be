/*
 * Copies the FCM token given at construction to the clipboard on tap and confirms with a short
 * toast.
 */
package app.security.settings;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.widget.Toast;

public final class CopyFcmTokenListener implements View.OnClickListener {
    public final AboutFragment fragment;
    public final String token;

    public CopyFcmTokenListener(AboutFragment fragment, String token) {
        this.fragment = fragment;
        this.token = token;
    }

    @Override
    public void onClick(View v) {
        ClipboardManager clipboard = (ClipboardManager) this.fragment.getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
        // "csec-fcm" is only the clip's label; the copied text is the token passed in the
        // constructor.
        clipboard.setPrimaryClip(ClipData.newPlainText("csec-fcm", this.token));
        Toast.makeText(this.fragment.getActivity(), "Token copied to clipboard.", Toast.LENGTH_SHORT).show();
    }
}
