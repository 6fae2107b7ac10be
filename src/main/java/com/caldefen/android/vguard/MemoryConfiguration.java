package com.caldefen.android.vguard;

/**
 * Memory profile handed to the SDK through VGuardFactory.Builder.
 */
public enum MemoryConfiguration {
    DEFAULT
}
