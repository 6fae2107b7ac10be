/*
 * Reacts to V-Guard broadcasts to finish SDK setup and report one result code to the caller
 * through ConfigurationManager. PROFILE_LOADED and a non-negative VOS_READY each set one of the
 * two flags that the final block needs, so that block runs on whichever of them arrives second. A
 * negative VOS_READY reports an error at once. In both cases markExceptionHandled is set before
 * responding, and every later broadcast then returns early, so the caller gets at most one
 * response while that flag stays set.
 */
package com.caldefen.android.vtap;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.caldefen.android.vguard.VGuardBroadcastReceiver;
import com.caldefen.android.vguard.VGuardFactory;

import app.util.TextUtil;
import vkey.android.vos.VosWrapper;

/**
 * this class extend VGuardBroadcastReceiver
 */
public final class ConfigReceiver extends VGuardBroadcastReceiver {
    /**
     * Shared state holder: this receiver writes its readiness and retry flags into it and reads
     * serverUrl and resumeEnabled from it.
     */
    private ConfigurationManager configManager;

    public ConfigReceiver(ConfigurationManager configManager, Activity activity) {
        super(activity);
        this.configManager = configManager;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
        DiagnosticLogger.getInstance(context).log("onReceive intent Action :" + intent.getAction(), false);
        DebugLogger.log("ConfigurationManager    ", "Init     ", "onReceive intent Action: " + intent.getAction(), true);
        if ("vkey.android.vguard.PROFILE_LOADED".equals(intent.getAction())) {
            ConfigurationManager.markTaInitialized(configManager, true);
        }

        if ("vkey.android.vguard.VGUARD_SEND_TROUBLESHOOTING_LOGS".equals(intent.getAction())) {
            this.configManager.retryEnabled = true;
        }

        if ("vkey.android.vguard.VOS_READY".equals(intent.getAction())) {
            // A missing extra defaults to 0, which takes the success branch.
            long firmwareReturnCode = intent.getLongExtra("vkey.android.vguard.FIRMWARE_RETURN_CODE", 0);
            DebugLogger.log("ConfigurationManager    ", "Init     ", TextUtil.concatWithLong("vguardBroadcastReceiver - firmwareReturnCode: ", firmwareReturnCode), true);

            if (firmwareReturnCode < 0) {
                // -8 is reported as a trust storage error
                this.configManager.vguardStarted = firmwareReturnCode == -8;
                DiagnosticLogger.getInstance(context).log("vguardBroadcastReceiver : firmwareReturnCode : " + firmwareReturnCode + " & Trust Storage Error: " + this.configManager.vguardStarted, false);
                // Only the first failure responds. Marking it first also keeps the final block
                // below from responding again on this or any later broadcast.
                if (!ConfigurationManager.isExceptionHandled(this.configManager)) {
                    ConfigurationManager.markExceptionHandled(configManager, true);
                    if (this.configManager.vguardStarted) {
                        this.configManager.respondToCaller(40207);
                    } else {
                        this.configManager.respondToCaller(40203);
                    }
                }
            } else {
                // Together with the TA-initialized flag this opens the final block, possibly
                // within this same call.
                this.configManager.sdkReady = true;
                DiagnosticLogger.getInstance(context).log("vguardBroadcastReceiver : firmwareReturnCode : " + firmwareReturnCode, true);
                this.configManager.initVGuard();
            }
        }

        // Once a response has been sent, no broadcast does anything more.
        if (ConfigurationManager.isExceptionHandled(this.configManager)) {
            return;
        }
        // Waits for PROFILE_LOADED when VOS_READY arrived first.
        if (!ConfigurationManager.isTaInitialized(this.configManager)) {
            return;
        }
        if (this.configManager.sdkReady) {
            // Marked before the setup work, so later broadcasts return early instead of repeating
            // setup and responding twice.
            ConfigurationManager.markExceptionHandled(configManager, true);

            this.configManager.vguardReady = true;
            DiagnosticLogger.getInstance(context).log("vguardBroadcastReceiver: VGuard Setup Success, isDebug: " + VGuardFactory.debug, true);
            DebugLogger.log("ConfigurationManager    ", "Init     ", "vguardBroadcastReceiver - VGuardSetup Success", true);

            //set trusted time serverUrl if it is not empty
            boolean setTimeServer = false;
            if (!VTapUtils.isNullOrEmpty(this.configManager.serverUrl)) {
                int res = VosWrapper.getInstance(context).setTrustedTimeServerUrl(this.configManager.serverUrl);
                int trustedTime = VosWrapper.getInstance(context).getTrustedTime();
                DiagnosticLogger.getInstance(context).log("setTrustedTimeServerUrl : " + res + (" trustedtTime:" + trustedTime), false);
                // Non-negative results count as success, and -1109 is accepted as well; any other
                // negative result leaves the time server unset.
                if (res >= 0 || res == -1109) {
                    setTimeServer = true;
                }
                DebugLogger.log("ConfigurationManager    ", "Init     ", "setTrustedTimeServerUrl: " + res + (" trustedtTime: " + trustedTime), true);
            }


            // Runs after the time server step, and its result feeds the error code below.
            this.configManager.tokenLoaded = this.configManager.setupVTapTA();

            // The first failing check, in order, decides the code. For example, with an empty
            // serverUrl but a loaded token, setTimeServer stays false and 40205 is sent; 40200 is
            // sent only when every check passed.
            int errorCode = 40200;
            if (!this.configManager.vguardReady || !this.configManager.tokenLoaded || (!setTimeServer)) {
                if (!this.configManager.sdkReady) {
                    if (!this.configManager.vguardStarted) {
                        errorCode = 40203;
                    } else {
                        errorCode = 40207;
                    }
                } else if (!this.configManager.vguardReady) {
                    errorCode = 40202;
                } else if (!this.configManager.tokenLoaded) {
                    errorCode = 40204;
                } else if (!setTimeServer) {
                    errorCode = 40205;
                }
            }
            // A pending troubleshooting request is consumed once. The upload thread starts only
            // when resume is enabled, and it runs alongside the response below.
            if (this.configManager.retryEnabled) {
                this.configManager.retryEnabled = false;
                if (this.configManager.resumeEnabled) {
                    Runnable runnable = new SetupRunnable(this, context);
                    new Thread(runnable).start();
                }
            }

            this.configManager.respondToCaller(errorCode);
        }
    }
}
