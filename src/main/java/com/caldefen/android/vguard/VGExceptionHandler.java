package com.caldefen.android.vguard;

/**
 * Receives the exceptions the SDK raises while it starts and runs.
 */
public interface VGExceptionHandler {
    void handleException(Exception exception);
}
