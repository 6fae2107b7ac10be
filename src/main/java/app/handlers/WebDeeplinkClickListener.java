/*
 * Click handler that loads a stored deeplink URL into the SSOActivity's wv_deeplink WebView, or
 * finishes the activity when there is no usable URL.
 */
package app.handlers;

import android.view.View;
import android.webkit.WebView;

import com.lorsatix.cybersecure.android.R;
import com.lorsatix.cybersecure.android.SSOActivity;

public final class WebDeeplinkClickListener implements View.OnClickListener {
    public final SSOActivity activity;
    public final String url;

    public WebDeeplinkClickListener(SSOActivity activity, String url) {
        this.activity = activity;
        this.url = url;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        SSOActivity activity = this.activity;
        String url = this.url;

        // The text "null" is treated like a missing URL, so null, "" and "null" all finish the
        // activity instead of loading a page.
        if (url == null || url.isEmpty() || url.equals("null")) {
            activity.finish();
        } else {
            ((WebView) activity.findViewById(R.id.wv_deeplink)).loadUrl(url);
        }
    }
}
