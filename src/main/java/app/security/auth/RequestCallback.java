/*
 * Sends the task's real request once the challenge step ends, or shows an error dialog when the
 * outcome is false. BackendRequestTask hands this callback to the challenge chain, and it frees
 * the request semaphore that task took.
 */
package app.security.auth;

import android.app.Activity;

import com.lorsatix.cybersecure.android.R;
import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.entity.ContentType;
import cz.msebera.android.httpclient.entity.StringEntity;

import org.json.JSONObject;

public class RequestCallback implements ChallengeCallback {
    public final ServerApi backend;
    public final Activity activity;
    public final ServerApi.RequestType endpoint;
    public final JSONObject payload;
    public final AsyncHttpResponseHandler responseHandler;

    public RequestCallback(ServerApi backend, Activity activity, ServerApi.RequestType endpoint, JSONObject payload, AsyncHttpResponseHandler responseHandler) {
        this.backend = backend;
        this.activity = activity;
        this.endpoint = endpoint;
        this.payload = payload;
        this.responseHandler = responseHandler;
    }

    @Override
    public void onResult(boolean signatureValid, String reason) {
        try {
            // Releasing first lets the next waiting task start its challenge while this request is
            // still in flight; the release happens on both outcomes.
            ServerApi.requestSemaphore.release();
            if (signatureValid) {
                String url = endpoint.path();
                String body = payload.toString();
                backend.httpClient.setTimeout(endpoint.timeout);
                // The payload is sent as UTF-8 JSON, and the response goes straight to the
                // caller's handler.
                backend
                        .httpClient
                        .post(
                                null,
                                url,
                                new StringEntity(body, "UTF-8"),
                                ContentType.APPLICATION_JSON.getMimeType(),
                                responseHandler);
            } else {
                // With no activity, nothing is shown and the caller's handler is never called.
                if (this.activity != null) {
                    backend.errorShown = true;
                    try {
                        // A "401" reason shows the invalid-signature text; any other reason is
                        // shown as it stands, and an empty one gives an empty message.
                        String message = reason.equals("401") ? activity.getString(R.string.invalid_signature) : reason;
                        backend.dialogHelper.showOkDialog(activity, activity.getString(R.string.error), message, false, null);
                    } catch (Exception ex) {
                        /**errors while showing the dialog are ignored*/
                    }
                }
            }
        } catch (Exception e) {
            throw sneakyThrow(e);
        }
    }

    // rethrows checked exceptions without wrapping them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
