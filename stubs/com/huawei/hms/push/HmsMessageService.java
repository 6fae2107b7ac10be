// Stand-in for com.huawei.hms.push.HmsMessageService (HMS Core push SDK, not served here), the
// base of the app's HMS push service: a Service; a message reaches the app only when whoever
// delivers it calls onMessageReceived, and a new token only through onNewToken.
package com.huawei.hms.push;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class HmsMessageService extends Service {

    public void onMessageReceived(RemoteMessage message) {
    }

    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
