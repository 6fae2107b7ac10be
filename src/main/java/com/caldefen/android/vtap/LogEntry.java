package com.caldefen.android.vtap;

import android.os.Build;

/**
 * One row of the troubleshooting log.
 */
public class LogEntry
{
    public final String log;
    public final String osVer;
    public final String sdkVer;
    public final String timestamp;

    public LogEntry(String log)
    {
        this.log = log;
        this.osVer = Build.VERSION.RELEASE;
        this.sdkVer = "4.9.1.8(b9e3357b)";
        this.timestamp = VTapUtils.currentTimestamp();
    }
}
