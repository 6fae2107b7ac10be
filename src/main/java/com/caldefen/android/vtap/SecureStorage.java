package com.caldefen.android.vtap;

import android.content.Context;

import com.caldefen.android.internal.vguard.secure.preference.SecurePreferences;

/**
 * The SDK's encrypted key-value store over SecurePreferences. The callers reach the same store
 * under the names preferences, store, storage and secureStore, and report failed writes through
 * logError, reportError or handleError.
 */
public class SecureStorage
{
    public final Context context;
    public final SecurePreferences preferences;
    public final SecurePreferences store;
    public final SecurePreferences storage;
    public final SecurePreferences secureStore;

    public SecureStorage(Context context)
    {
        this.context = context;
        preferences = new SecurePreferences(context);
        store = preferences;
        storage = preferences;
        secureStore = preferences;
    }

    /**
     * The stored value, or null when the key is missing or the store cannot be read.
     */
    public String get(String key)
    {
        try
        {
            return preferences.get(key);
        }
        catch (Exception e)
        {
            logError("GET", e);
            return null;
        }
    }

    public String getString(String key)
    {
        return get(key);
    }

    public void logError(String operation, Exception e)
    {
        DiagnosticLogger.getInstance(context).log("*** SecureStorage " + operation + " failed: " + e.getMessage(), false);
        DebugLogger.error("SecureStorage           ", "Misc     ", "SecureStorage " + operation + " failed: " + e.getMessage(), true);
    }

    public void reportError(String operation, Exception e)
    {
        logError(operation, e);
    }

    public void handleError(String operation, Exception e)
    {
        logError(operation, e);
    }
}
