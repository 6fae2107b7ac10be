/*
 * Holds sign-in state: parseChallenge stores the server's public key and random string and derives
 * authId, which requestAuthCode then sends with username and phoneNumber through the shared
 * ServerApi instance to the caller's handler.
 */
package app.handlers;

import android.app.Activity;

import androidx.lifecycle.ViewModel;

import app.security.auth.ServerApi;

import com.loopj.android.http.JsonHttpResponseHandler;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthViewModel extends ViewModel {
    public String base64PublicKey;
    public String random;
    public String token;

    public String authId;
    public String username;
    public String encryptedPassword;
    public String phoneNumber;

    public String sessionId;

    public void requestAuthCode(final Activity activity, final JsonHttpResponseHandler handler){
        try {
            final JSONObject params = new JSONObject();
            params.put("username", username);
            params.put("authId", authId);
            params.put("phoneNumber", phoneNumber);
            // A field left null is dropped from params, since JSONObject.put removes the key for a
            // null value.
            ServerApi.instance.sendRequest(activity, ServerApi.RequestType.REQUEST_AUTH_CODE, params, handler);
        } catch (final Throwable e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Missing keys throw JSONException; a random under 35 chars throws
     * StringIndexOutOfBoundsException, and each '/' or '+' among the first 35 shortens authId, so
     * two give 33.
     */
    public void parseChallenge(final JSONObject result) throws JSONException {
        base64PublicKey = result.getString("base64PublicKey");
        random = result.getString("random");

        /*
         * authId is the first 35 chars of random without '/' and '+'
         */
        authId = random.substring(0, 35).replaceAll("[/+]","");
    }

    // Rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
        throw (T) thrown;
    }
}
