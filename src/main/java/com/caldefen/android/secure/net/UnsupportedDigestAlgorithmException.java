package com.caldefen.android.secure.net;

/**
 * The digest algorithm a request needs is not available.
 */
public class UnsupportedDigestAlgorithmException extends RuntimeException {
    public UnsupportedDigestAlgorithmException(String message) {
        super(message);
    }
}
