package com.caldefen.android.vtap;

import android.content.Context;

/**
 * The SDK's troubleshooting log: each line goes into the vtaplogs table, encrypted with the
 * customer key when asked; SendTroubleshootingLogsTask uploads that database.
 */
public class DiagnosticLogger
{
    private static DiagnosticLogger instance;
    public Context context;

    private DiagnosticLogger(Context context)
    {
        this.context = context;
    }

    public static synchronized DiagnosticLogger getInstance(Context context)
    {
        if (instance == null)
            instance = new DiagnosticLogger(context);
        else if (context != null)
            instance.context = context;
        return instance;
    }

    public void log(String message, boolean encrypt)
    {
        LogDatabaseHelper dao = new LogDatabaseHelper(context);
        dao.insertLog(new LogEntry(message), encrypt);
        dao.close();
    }
}
