// Stand-in for com.huawei.hms.aaid.HmsInstanceId (HMS Core push SDK, not served here). getToken
// needs an app id (from AGConnectServicesConfig) and a scope; the token is one this stand-in makes
// at random for the install and keeps in the app's private preferences.
package com.huawei.hms.aaid;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Base64;

import com.huawei.hms.common.ApiException;
import com.huawei.hms.support.api.client.Status;

import java.security.SecureRandom;

public class HmsInstanceId {
    private static final int ARGUMENTS_INVALID = 907135000;
    private final Context context;

    private HmsInstanceId(Context context) {
        this.context = context;
    }

    public static HmsInstanceId getInstance(Context context) {
        Context app = context.getApplicationContext();
        return new HmsInstanceId(app != null ? app : context);
    }

    public String getToken(String appId, String scope) throws ApiException {
        if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(scope)) {
            throw new ApiException(new Status(ARGUMENTS_INVALID, "arguments invalid"));
        }
        synchronized (HmsInstanceId.class) {
            SharedPreferences prefs = context.getSharedPreferences("push_client_self_info", Context.MODE_PRIVATE);
            String key = "token_" + appId + "_" + scope;
            String token = prefs.getString(key, null);
            if (token == null) {
                byte[] bytes = new byte[48];
                new SecureRandom().nextBytes(bytes);
                token = Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
                prefs.edit().putString(key, token).commit();
            }
            return token;
        }
    }
}
