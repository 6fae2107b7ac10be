/*
 * Token callback that sets the push toggle and the current-provider label from the string it
 * receives, formatting the label's resource text as legacy HTML.
 */
package app.security.settings;

import android.widget.TextView;
import androidx.core.text.HtmlCompat;

import app.security.auth.TokenCallback;

import com.lorsatix.cybersecure.android.R;

public final class PushLabelCallback implements TokenCallback {
    public final ChangePushProviderFragment owner;
    public final TextView label;

    public PushLabelCallback(ChangePushProviderFragment owner, TextView label) {
        this.owner = owner;
        this.label = label;
    }

    @Override
    public final void onResult(String pnsType) {
        ChangePushProviderFragment owner = this.owner;
        TextView label = this.label;
        
        // A null or empty value checks the toggle and shows HMS; any other value unchecks it and
        // shows FCM. For example, "" gives HMS and "abc" gives FCM.
        if (pnsType == null || pnsType.isEmpty()) {
            owner.pushToggle.setChecked(true);
            String currentPush = owner.getString(R.string.current_push, "HMS");

            label.setText(HtmlCompat.fromHtml(currentPush, HtmlCompat.FROM_HTML_MODE_LEGACY));

        } else {
            owner.pushToggle.setChecked(false);
            String currentPush = owner.getString(R.string.current_push, "FCM");

            label.setText(HtmlCompat.fromHtml(currentPush, HtmlCompat.FROM_HTML_MODE_LEGACY));
        }
    }
}
