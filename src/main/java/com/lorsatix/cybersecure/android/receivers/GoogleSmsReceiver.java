package com.lorsatix.cybersecure.android.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.auth.api.phone.SmsRetriever;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Hands each SMS the SMS Retriever delivers (SMS_RETRIEVED) to its listeners. */
public class GoogleSmsReceiver extends BroadcastReceiver {

    public interface SmsListener {
        void onSmsReceived(String message);
    }

    public static final List<SmsListener> listeners = new CopyOnWriteArrayList<>();

    @Override
    public void onReceive(Context context, Intent intent) {
        if (SmsRetriever.SMS_RETRIEVED_ACTION.equals(intent.getAction()) && intent.getExtras() != null) {
            String message = intent.getExtras().getString(SmsRetriever.EXTRA_SMS_MESSAGE);
            if (message != null) {
                for (SmsListener listener : listeners) {
                    listener.onSmsReceived(message);
                }
            }
        }
    }
}
