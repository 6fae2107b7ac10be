package com.caldefen.android.internal.vguard.util;

/**
 * Digest algorithms Utility.hash offers.
 */
public enum SHAMode {
    SHA1("SHA-1"),
    SHA256("SHA-256");

    public final String algorithm;

    SHAMode(String algorithm) {
        this.algorithm = algorithm;
    }
}
