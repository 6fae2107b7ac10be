package app.security.auth;

import android.app.Activity;
import android.content.Context;
import android.util.Base64;

import app.security.storage.AuthPreferences;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.entity.ContentType;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Semaphore;

import javax.crypto.Cipher;

import org.json.JSONObject;

/**
 * The backend client: one object, every request posted as JSON by a BackendRequestTask on its own
 * thread after the challenge-response step.
 */
public class ServerApi {
    public enum RequestType {
        GET_BUILD_INFO("/build/info", 15000),
        GET_CONFIG("/config", 15000),
        PRE_WARN("/prewarn", 30000),
        GET_PUBLIC_KEY("/auth/publicKey", 30000),
        REQUEST_AUTH_CODE("/auth/code", 30000),
        LOGIN("/auth/login", 30000),
        TOKEN_PROVISION("/token/provision", 60000),
        ACKNOWLEDGE("/token/acknowledge", 30000),
        PUSH_INFO("/push/info", 30000),
        PUSH_APPROVAL("/push/approval", 30000),
        IDP_AUTHENTICATE("/idp/authenticate", 30000),
        AM_AUTHENTICATE("/am/authenticate", 30000),
        THREAT_INFO("/threat/info", 30000),
        ACCOUNT_INBOX_URL("/inbox/url", 30000),
        ACTIVITY("/activity", 30000),
        UPDATE_PUSH("/push/update", 30000),
        SEND_PUSH("/push/send", 30000),
        CHANGE_PASSWORD("/password/change", 30000),
        UNLOCK("/account/unlock", 30000),
        CHALLENGE("/challenge", 15000),
        CHALLENGE_RESPONSE("/challenge/response", 15000),
        MIGRATE("/key/migrate", 15000);

        public final String relativePath;
        public final int timeout;

        RequestType(String relativePath, int timeout) {
            this.relativePath = relativePath;
            this.timeout = timeout;
        }

        public String path() {
            return System.getProperty("cybersecure.backend.url", "https://backend.example") + relativePath;
        }
    }

    public static final ServerApi instance = new ServerApi();

    public static final Semaphore requestSemaphore = new Semaphore(1);
    /** Encoded push messages by message id, until their request is answered. */
    public static final Map<String, String> pendingMessages = new HashMap<>();

    public static boolean sessionActive;
    public static boolean authPending;
    public static boolean otpSent;
    public static boolean pinEntered;
    public static boolean configLoaded;
    public static boolean launchPending;
    public static boolean renewRequired;
    public static boolean qrVerified;
    public static boolean screenshareShown;
    public static boolean sideLoadShown;
    public static boolean deactivated;

    // settings from GET_CONFIG (LaunchConfigHandler)
    public static long expiryMarginSeconds;
    public static int threatInfoLimitPerDay;
    public static String proceedEnabled = "";
    public static String findOutMorePath = "";
    public static String screenshareUrlPath = "";
    public static String screenShareAlertMessage = "";
    public static String sideLoadPath = "";
    public static String sideLoadAlertMessage = "";
    public static boolean screenShareDisabled;
    public static boolean sideLoadDetectionDisabled;

    public final AsyncHttpClient httpClient = new AsyncHttpClient();
    public final DialogHelper dialogHelper = new DialogHelper();
    public Date responseExpiry;
    public boolean errorShown;
    public String session;

    /** The client, carrying the session token a previous login stored. */
    public static ServerApi getInstance(Context context) {
        if (instance.session == null && context != null) {
            instance.session = AuthPreferences.getInstance(context).getToken();
            if (instance.session != null) {
                instance.httpClient.addHeader("Authorization", instance.session);
            }
        }
        return instance;
    }

    public void sendRequest(Activity activity, RequestType endpoint, JSONObject payload, AsyncHttpResponseHandler responseHandler) {
        new Thread(new BackendRequestTask(this, activity, endpoint, payload == null ? new JSONObject() : payload, responseHandler)).start();
    }

    public void sendRequest(RequestType endpoint, JSONObject payload, AsyncHttpResponseHandler responseHandler) {
        sendRequest(null, endpoint, payload, responseHandler);
    }

    /** RSA-encrypts text with the backend's base64 X.509 public key; the result is base64. */
    public static String encrypt(String b64PublicKey, String text) throws Exception {
        PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(b64PublicKey, Base64.DEFAULT)));
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, key);
        return Base64.encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
    }

    /** Answers the backend's challenge with its signature by this device's key; the callback gets the verdict. */
    public static void verifyChallenge(ServerApi backend, String base64Challenge, ChallengeCallback callback) throws Exception {
        KeyStoreSigner signer = KeyStoreSigner.getInstance(ServerConfig.getInstance(null).getServerKey());
        JSONObject body = new JSONObject();
        body.put("base64Challenge", base64Challenge);
        body.put("base64Signature", signer.sign(base64Challenge));
        backend.httpClient.setTimeout(RequestType.CHALLENGE_RESPONSE.timeout);
        backend.httpClient.post(null, RequestType.CHALLENGE_RESPONSE.path(), new StringEntity(body.toString()),
                ContentType.APPLICATION_JSON.getMimeType(), new ResponseHandler(backend, callback));
    }
}
