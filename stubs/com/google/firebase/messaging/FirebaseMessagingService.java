// Stand-in for com.google.firebase.messaging.FirebaseMessagingService (Firebase, not served here).
// A Service; a message reaches the app only when whoever delivers it calls onMessageReceived,
// and a new token only through onNewToken.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage message) {
    }

    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
