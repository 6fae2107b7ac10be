/*
 * Runs one backend call on a worker thread that has its own Looper, so the async HTTP client can
 * deliver callbacks there. It takes a permit of ServerApi.requestSemaphore, which RequestCallback
 * or MigrationDoneCallback gives back once the challenge step ends. Normally it posts a challenge,
 * and ChallengeHandler then leads to RequestCallback sending the payload. A stored responseExpiry
 * that is far enough ahead skips the challenge. When ServerApi.renewRequired is set, it uploads
 * this device's public key through the migration endpoint instead.
 */
package app.security.auth;

import android.app.Activity;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.entity.ContentType;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.util.Calendar;
import java.util.Date;

import org.json.JSONObject;

public final class BackendRequestTask implements Runnable {
    public final ServerApi backend;
    public final Activity activity;
    public final ServerApi.RequestType endpoint;
    public final JSONObject payload;
    public final AsyncHttpResponseHandler responseHandler;

    public BackendRequestTask(ServerApi backend_, Activity activity_, ServerApi.RequestType endpoint_, JSONObject payload_, AsyncHttpResponseHandler responseHandler_) {
        backend = backend_;
        activity = activity_;
        endpoint = endpoint_;
        payload = payload_;
        responseHandler = responseHandler_;
    }

    @Override
    public void run() {
        try {
            // this thread needs its own looper for the async http callbacks
            Looper.prepare();
            try {
                // The permit is not released in this method; the callback that ends the challenge
                // or migration step releases it.
                ServerApi.requestSemaphore.acquire();
            } catch (InterruptedException e) {
                Log.w("BackendClient", "interrupted", e);
                Thread.currentThread().interrupt();
            }
            if (!ServerApi.renewRequired) {
                RequestCallback requestCallback = new RequestCallback(backend, activity, endpoint, payload, responseHandler);
                Date responseExpiry = backend.responseExpiry;
                if (responseExpiry != null) {
                    long now = Calendar.getInstance().getTimeInMillis();
                    // Example: with a 30-second margin, an expiry 45 s away is not before the
                    // threshold, so the challenge is skipped; an expiry 20 s away forces a new
                    // challenge.
                    Date threshold = new Date(now + ServerApi.expiryMarginSeconds * 1000);
                    threshold.toString();
                    // a challenge response that is still valid skips the challenge request
                    if (!responseExpiry.before(threshold)) {
                        requestCallback.onResult(true, "");
                        // loop blocks this thread to dispatch callbacks for the request that
                        // onResult just posted, and return keeps the challenge post below from
                        // running.
                        Looper.loop();
                        return;
                    }
                }
                // The timeout is set on the shared client before each post, because each request
                // type carries its own timeout.
                backend.httpClient.setTimeout(ServerApi.RequestType.CHALLENGE.timeout);
                backend.httpClient.post(null, ServerApi.RequestType.CHALLENGE.path(), null, new ChallengeHandler(backend, requestCallback));
            } else {
                MigrationDoneCallback migrationDoneCallback = new MigrationDoneCallback(backend);
                backend.httpClient.setTimeout(ServerApi.RequestType.MIGRATE.timeout);
                KeyStoreSigner signer = KeyStoreSigner.getInstance(ServerConfig.getInstance(null).getServerKey());
                JSONObject body = new JSONObject();
                // The public key is sent as Base64 of its encoded form, without line breaks, under
                // the Keystore alias chosen by the server key from ServerConfig.
                body.put("base64ECPublicKey", Base64.encodeToString(signer.publicKey.getEncoded(), Base64.NO_WRAP));
                backend.httpClient.post(null, ServerApi.RequestType.MIGRATE.path(), new StringEntity(body.toString()),
                        ContentType.APPLICATION_JSON.getMimeType(), new MigrationHandler(backend, migrationDoneCallback));
            }
            Looper.loop();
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
