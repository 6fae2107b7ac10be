package com.lorsatix.cybersecure.android.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import app.security.auth.CallStateListener;

public class PhoneReceiver extends BroadcastReceiver {

    public TelephonyManager telephonyManager;

    private static CallStateListener activeListener;

    @Override
    public void onReceive(Context context, Intent intent) {
        CallStateListener phoneListener = new CallStateListener();
        telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (activeListener != null) {
            telephonyManager.listen(activeListener, PhoneStateListener.LISTEN_NONE);
        }
        activeListener = phoneListener;
        // Each broadcast registers a new CallStateListener for call-state changes in place of the
        // previous one, and the field holds the most recently fetched TelephonyManager.
        telephonyManager.listen(phoneListener,
                PhoneStateListener.LISTEN_CALL_STATE);
    }
}
