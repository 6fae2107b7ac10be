package app.handlers;

import android.view.View;
import android.webkit.WebView;

import com.lorsatix.cybersecure.android.R;
import com.lorsatix.cybersecure.android.SSOActivity;

public final class WebDeeplinkClickListener implements View.OnClickListener {
    public final SSOActivity activity;
    public final String url;

    public WebDeeplinkClickListener(SSOActivity sSOActivity, String str) {
        this.activity = sSOActivity;
        this.url = str;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        SSOActivity sSOActivity = this.activity;
        String str = this.url;

        // The literal text "null" counts as missing, the same as null or empty. In all three cases
        // the activity closes instead of loading a page.
        if (str == null || str.isEmpty() || str.equals("null")) {
            sSOActivity.finish();
        } else {
            ((WebView) sSOActivity.findViewById(R.id.wv_deeplink)).loadUrl(str);
        }
    }
}
