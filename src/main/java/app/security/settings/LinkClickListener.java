/*
 * Click listener that treats the label's current text as a URI and opens it with a VIEW intent
 * from the fragment's activity.
 */
package app.security.settings;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

public final class LinkClickListener implements View.OnClickListener {
    public final DownloadQrFragment owner;
    public final TextView label;

    public LinkClickListener(DownloadQrFragment owner, TextView label) {
        this.owner = owner;
        this.label = label;
    }

    @Override
    public final void onClick(View view) {
        DownloadQrFragment owner = this.owner;

        // Extract the link to go to browser and open it
        String link = label.getText().toString();

        // Go to link page
        Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(link));
        // The text is parsed as-is with no checks, so whatever the label shows at click time
        // decides the target, and the system picks the app that handles it.
        owner.getActivity().startActivity(intent);
    }
}
