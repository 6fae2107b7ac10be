package com.caldefen.android.vguard;

import android.content.Context;

/**
 * What the app and vtap call on the started SDK (VGuardFactory.getInstance()).
 */
public interface VGuard {
    void onResume(ActivityLifecycleHook hook);

    void onResume(ActivityLifecycleHook hook, Context context);

    void onPause(ActivityLifecycleHook hook);

    void allowsArbitraryNetworking(boolean allows);

    boolean getIsVosStarted();

    void setThreatIntelligenceServerURL(String url);

    void setAllowSendStacktraceLog(boolean allow);

    void destroy();

    boolean clearVOSTrustedStorage();

    boolean resetVOSTrustedStorage();

    byte[] encryptUsingCustomerKey(byte[] data);

    String getTroubleshootingId();

    int getCustomerId();
}
