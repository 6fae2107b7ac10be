/*
 * Receives Firebase push messages. Each message stops the background polling service and passes
 * its data map to PushHandler, logging any failure. A refreshed push token is registered with
 * VTapManager as an FCM token.
 */
package com.lorsatix.cybersecure.android.services;

import android.content.Intent;
import android.util.Log;

import app.push.PushHandler;
import app.security.auth.VTapManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.caldefen.android.vtap.PNSType;

import java.util.Map;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    public PushHandler messageHandler;

    public MyFirebaseMessagingService() {
        this.messageHandler = new PushHandler(this);
    }

    /**
     * When a push notification gets received by the phone
     *
     * @param remoteMessage the message object
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Intent backgroundPollingIntent = new Intent(this, NotificationPollingService.class);
        // Once a real push arrives, polling stops; nothing in this class starts it again.
        stopService(backgroundPollingIntent);
        try {
            final Map<String, String> msg = remoteMessage.getData();
            messageHandler.handleMessage(msg);
        } catch (Exception e) {
            String error = "error occured at firebase message sending request " + e;
            Log.e("MyFirebaseMessagingService", error, e);
        }
    }

    /**
     * If the push token gets refreshed
     *
     * @param token the new token
     */
    @Override
    public void onNewToken(String token) {
        VTapManager vTapClient = VTapManager.getInstance(getApplicationContext());
        // Before provisioning is done, a refreshed token is dropped here rather than registered.
        if (vTapClient.isProvisioningDone()) {
            vTapClient.registerPushNotification(token, PNSType.FCM);
        }

    }
}
