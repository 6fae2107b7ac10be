/*
 * Starts push-token fetches in one of two ways. fetchFirebaseToken asks Firebase Instance ID and
 * passes the result to a completion listener. fetchTokenAsync runs HmsTokenFetchTask on a new
 * thread.
 */
package app.security.auth;

import android.app.Activity;

import com.google.firebase.iid.FirebaseInstanceId;

import java.util.concurrent.Semaphore;

public class TokenFetcher {

    public Activity activity;
    /**
     * Static, so it is shared by every instance. It starts with zero permits, so an acquire blocks
     * until a release.
     */
    public static Semaphore tokenLock = new Semaphore(0);
    public static String fcmToken;

    public TokenFetcher(Activity activity) {
        this.activity = activity;
    }


    public void fetchFirebaseToken(TokenCallback callback) {
        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnCompleteListener(new TokenCompleteListener(callback));
    }

    public void fetchTokenAsync(TokenCallback callback) {
        Thread tokenFetchThread = new Thread(new HmsTokenFetchTask(this, callback));
        tokenFetchThread.start();
    }
}
