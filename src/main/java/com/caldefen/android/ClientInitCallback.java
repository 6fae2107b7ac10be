package com.caldefen.android;

import android.content.Context;

import app.nativelib.ExtractionLogger;
import support.linker.NativeLoader;

import com.caldefen.android.vguard.VGuardFactory;

public final class ClientInitCallback extends VGuardFactory.Callback {
    private VGuardFactory factory;
    private Context context;
    private VGuardFactory.Callback callback;

    public ClientInitCallback(VGuardFactory vGuardFactory, Context context, VGuardFactory.Builder builder, Context context2, DelegatingCallback delegatingCallback) {
        vGuardFactory.super(context, builder, (byte) 0);
        this.factory = vGuardFactory;
        this.context = context2;
        this.callback = delegatingCallback;
    }

    private static final byte[] encodedTable = {3, -61, -76, 36, -3, 5, 4, -6, -6};

    /**
     * Starts the logger with the stored context and the DelegatingCallback. It is forced first, so the
     * library is extracted and loaded again on every run.
     */
    @Override
    public final void success() {
        ExtractionLogger logger = NativeLoader.withLogger(VGuardFactory.getLogger(factory));
        logger.force = true;
        logger.loadLibrary(this.context, decodeString(), null, this.callback);
    }

    // Decodes a fixed six-character string from the encoded table.
    private static String decodeString() {
        // Always yields 6 characters. The first is 99, and each next one subtracts table[index]
        // and adds 2, reading entries 4 to 8.
        byte[] table = encodedTable;
        int index = 4;
        int value = 99;
        byte[] buffer = new byte[6];
        int pos = 0;
        while (true) {
            int next = pos + 1;
            buffer[pos] = (byte) value;
            if (next == 6) {
                return new String(buffer, 0).intern();
            }
            value = value - table[index] + 2;
            index++;
            pos = next;
        }
    }
}
