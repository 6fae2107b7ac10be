/*
 * Handles the server reply to a password change for ResetPasswordFragment and turns each outcome
 * into an OK dialog through the fragment's store. A success needs a "status" field equal to
 * SUCCESS, ignoring case. Anything else shows the server's errorMessage when one is present, or
 * the generic change-failed text. Each dialog is given a follow-up runnable, and the success one
 * re-enables activity navigation.
 */
package app.security.settings;

import com.lorsatix.cybersecure.android.R;
import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import org.json.JSONObject;

public class ChangePasswordResponseHandler extends JsonHttpResponseHandler {
    public final ResetPasswordFragment fragment;


    public ChangePasswordResponseHandler(ResetPasswordFragment fragment) {
        super();
        this.fragment = fragment;
    }

    /**
     * Shows the server's errorMessage; if it is absent or respObject is null, the exception is
     * caught and the generic change-failed message is shown.
     */
    @Override
    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject respObject) {
        try {
            this.showError(respObject.getString("errorMessage"));
        } catch (Exception e) {
            this.showChangeFailed();
        }

    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, JSONObject respObject) {
        try {
            // {"status":"success"} counts as success; {"status":"FAILED","errorMessage":"Too
            // short"} shows "Too short"; {} shows the generic text.
            if (!respObject.has("status") || !respObject.getString("status").equalsIgnoreCase("SUCCESS")) {
                if (respObject.has("errorMessage")) {
                    this.showError(respObject.getString("errorMessage"));
                } else {
                    this.showChangeFailed();
                }
            } else {
                final ResetPasswordFragment fragment = this.fragment;
                fragment.store.showOkDialog(fragment.activity, fragment.getString(R.string.success), fragment.getString(R.string.alert_change_password), true, () -> fragment.activity.setNavigationEnabled(true));
            }
        } catch (Throwable thrown) {
            // JSON read errors are rethrown unchecked rather than turned into a dialog.
            throw sneakyThrow(thrown);
        }


    }

    @Override
    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
        // A non-JSON failure body always gets the generic text.
        this.showChangeFailed();
    }

    public final void showError(String message) {
        final ResetPasswordFragment fragment = this.fragment;
        fragment.store.showOkDialog(fragment.activity, fragment.getString(R.string.error), message, false, new FinishSetupRunnable(this));
    }

    public final void showChangeFailed() {
        final ResetPasswordFragment fragment = this.fragment;
        fragment.store.showOkDialog(fragment.activity, fragment.getString(R.string.error), fragment.getString(R.string.alert_change_password_failed), false, new CompleteSetupRunnable(this));
    }

    // Rethrows any throwable, checked or not, without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
