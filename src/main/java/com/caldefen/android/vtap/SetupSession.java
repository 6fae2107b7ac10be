package com.caldefen.android.vtap;

import android.content.Context;

/**
 * One run of setupVTap(isVKeyExisting): the configuration it works on and its log lines.
 */
public class SetupSession
{
    public final ConfigurationManager config;
    public final Context context;
    private final long startTime = System.currentTimeMillis();

    public SetupSession(ConfigurationManager config)
    {
        this.config = config;
        this.context = config.context;
        config.loadStartTime = startTime;
    }

    public void log(String name, String value)
    {
        DiagnosticLogger.getInstance(context).log("setupVTap - " + name + value, false);
        DebugLogger.info("ConfigurationManager    ", "Init     ", "setupVTap - " + name + value, true);
    }

    public void logTrustedTime(int setResult, int trustedTime, boolean done)
    {
        log(done ? "setTrustedTimeServerUrl done: " : "setTrustedTimeServerUrl: ", setResult + " trustedTime: " + trustedTime);
    }

    public void logSetupEnd()
    {
        log("Total Time Taken: ", (System.currentTimeMillis() - startTime) + " milliseconds");
    }
}
