// Stand-in for com.huawei.hms.push.HmsMessageService (HMS Core push SDK, not served here), the
// base of the app's HMS push service: a plain Service; nothing delivers messages to it here.
package com.huawei.hms.push;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class HmsMessageService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
