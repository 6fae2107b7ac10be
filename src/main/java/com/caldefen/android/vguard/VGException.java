package com.caldefen.android.vguard;

/**
 * The SDK's checked exception. Its message is a numeric error code as a string (for example
 * "20050"), which VGExceptionHandler implementations map to a status.
 */
public class VGException extends Exception {

    public VGException(String code) {
        super(code);
    }

    public VGException(Throwable cause) {
        super(cause);
    }

    public VGException(String code, Throwable cause) {
        super(code, cause);
    }
}
