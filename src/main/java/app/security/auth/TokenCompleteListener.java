/*
 * Passes the Firebase instance ID token to the callback when the task completes. A failed task and
 * a missing result both give null, so the callback receives one value per completion, which may be
 * null.
 */
package app.security.auth;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.InstanceIdResult;

public final class TokenCompleteListener implements OnCompleteListener<InstanceIdResult> {
    public final TokenCallback callback;
    public TokenCompleteListener(TokenCallback callback_) {
        callback = callback_;
    }

    @Override
    public final void onComplete(Task<InstanceIdResult> task) {
        if (task.isSuccessful()) {
            InstanceIdResult result = task.getResult();
            callback.onResult(result != null ? result.getToken() : null);
        } else {
            callback.onResult(null);
        }
    }
}
