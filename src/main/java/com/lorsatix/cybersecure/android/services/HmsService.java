package com.lorsatix.cybersecure.android.services;

import app.push.PushHandler;

import com.mobile.services.push.PushMessageService;

public class HmsService extends PushMessageService {

    /**
     * Each service instance gets its own PushHandler, created with this instance.
     */
    public final PushHandler messageHandler = new PushHandler(this);
}
