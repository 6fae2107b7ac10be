/*
 * Receives Huawei push messages. Each message stops the background polling service and hands its
 * data map to PushHandler. Any exception thrown while handling is logged, not propagated, so a bad
 * message cannot crash the service.
 */
package com.lorsatix.cybersecure.android.services;

import android.content.Intent;
import android.util.Log;

import app.push.PushHandler;

import com.huawei.hms.push.HmsMessageService;
import com.huawei.hms.push.RemoteMessage;

import java.util.Map;

public class HmsService extends HmsMessageService {

    public final PushHandler messageHandler = new PushHandler(this);

    /**
     * A push delivered by HMS is handled as the Firebase service handles its own.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        stopService(new Intent(this, NotificationPollingService.class));
        try {
            final Map<String, String> msg = remoteMessage.getDataOfMap();
            messageHandler.handleMessage(msg);
        } catch (Exception e) {
            String error = "error occured at hms message sending request " + e;
            Log.e("HmsService", error, e);
        }
    }
}
