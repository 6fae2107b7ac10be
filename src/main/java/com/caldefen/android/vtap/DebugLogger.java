package com.caldefen.android.vtap;

import android.util.Log;

import vkey.android.vos.VosWrapper;

/**
 * The SDK's debug log (logcat), one line per call: class tag, flow category and message.
 */
public class DebugLogger
{
    public static DebugLogger instance;
    public static VosWrapper vosWrapper;

    public static void info(String className, String category, String message, boolean flag)
    {
        Log.i(tag(className), category + message);
    }

    public static void log(String className, String category, String message, boolean flag)
    {
        Log.d(tag(className), category + message);
    }

    public static void error(String className, String category, String message, boolean flag)
    {
        Log.e(tag(className), category + message);
    }

    public static void logInfo(String className, String category, String message, boolean flag)
    {
        info(className, category, message, flag);
    }

    public static void logError(String className, String category, String message, boolean flag)
    {
        error(className, category, message, flag);
    }

    private static String tag(String className)
    {
        return "vtapSDK.V-OS.debug:" + className.trim();
    }
}
