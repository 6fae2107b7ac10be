package com.caldefen.android.vguard;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.caldefen.android.BroadcastHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The SDK's in-process broadcaster: intents go only to receivers registered here, and are
 * delivered on the main looper through BroadcastHandler (message 1).
 */
public final class LocalBroadcastManager {
    private static LocalBroadcastManager instance;

    private final Context appContext;
    private final HashMap<BroadcastReceiver, List<IntentFilter>> receivers = new HashMap<>();
    private final List<Object[]> pending = new ArrayList<>();
    private final BroadcastHandler handler;

    private LocalBroadcastManager(Context context) {
        appContext = context;
        handler = new BroadcastHandler(this, context.getMainLooper());
    }

    public static synchronized LocalBroadcastManager getInstance(Context context) {
        if (instance == null) {
            instance = new LocalBroadcastManager(context.getApplicationContext());
        }
        return instance;
    }

    public void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        synchronized (receivers) {
            List<IntentFilter> filters = receivers.get(receiver);
            if (filters == null) {
                filters = new ArrayList<>();
                receivers.put(receiver, filters);
            }
            filters.add(filter);
        }
    }

    public void unregisterReceiver(BroadcastReceiver receiver) {
        synchronized (receivers) {
            receivers.remove(receiver);
        }
    }

    /**
     * Queues the intent for every receiver whose filter matches its action; returns whether any did.
     */
    public boolean sendBroadcast(Intent intent) {
        List<BroadcastReceiver> matched = new ArrayList<>();
        synchronized (receivers) {
            for (BroadcastReceiver receiver : receivers.keySet()) {
                for (IntentFilter filter : receivers.get(receiver)) {
                    if (filter.matchAction(intent.getAction())) {
                        matched.add(receiver);
                        break;
                    }
                }
            }
            if (matched.isEmpty()) {
                return false;
            }
            for (BroadcastReceiver receiver : matched) {
                pending.add(new Object[]{receiver, intent});
            }
        }
        if (!handler.hasMessages(1)) {
            handler.sendEmptyMessage(1);
        }
        return true;
    }

    public static void processPendingBroadcasts(LocalBroadcastManager manager) {
        while (true) {
            Object[][] batch;
            synchronized (manager.receivers) {
                if (manager.pending.isEmpty()) {
                    return;
                }
                batch = manager.pending.toArray(new Object[0][]);
                manager.pending.clear();
            }
            for (Object[] item : batch) {
                ((BroadcastReceiver) item[0]).onReceive(manager.appContext, (Intent) item[1]);
            }
        }
    }
}
