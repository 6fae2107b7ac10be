/*
 * Fetches a push token from Huawei Mobile Services on the calling thread, stores it in
 * TokenFetcher.fcmToken and passes that field to the callback. When the fetch fails or returns
 * nothing, it first waits up to ten seconds on TokenFetcher.tokenLock.
 */
package app.security.auth;

import android.content.Context;
import android.util.Log;

import com.huawei.agconnect.config.AGConnectServicesConfig;
import com.huawei.hms.aaid.HmsInstanceId;
import com.huawei.hms.common.ApiException;

import java.util.concurrent.TimeUnit;

public final class HmsTokenFetchTask implements Runnable {
    public final TokenFetcher tokenProvider;
    public final TokenCallback callback;

    public HmsTokenFetchTask(TokenFetcher tokenProvider_, TokenCallback callback_) {
        tokenProvider = tokenProvider_;
        callback = callback_;
    }

    @Override
    public void run() {
        Context ctx = tokenProvider.activity.getApplicationContext();
        String token = null;
        try {
            String appId = AGConnectServicesConfig.fromContext(ctx).getString("client/app_id");
            token = HmsInstanceId.getInstance(ctx).getToken(appId, "HCM");
        } catch (ApiException e) {
            Log.e("HMSUtils", "get token failed, " + e);
        } catch (NoClassDefFoundError e) {
            // Catching this lets devices without the HMS classes end with a null token instead of
            // a crash.
            Log.e("HMSUtils", "NoClassDefFoundError, " + e);
        }

        TokenFetcher.fcmToken = token;
        if (token == null || token.isEmpty()) {
            try {
                TokenFetcher.tokenLock.tryAcquire(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Log.w("utils.PushUtils", "interrupted mutex", e);
                Thread.currentThread().interrupt();
            }
        }
        // The static field is read again after the wait, so a token stored there in the meantime
        // is what the callback receives.
        callback.onResult(TokenFetcher.fcmToken);
    }
}
