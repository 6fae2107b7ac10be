package com.caldefen.android;

import android.content.Context;

import com.caldefen.android.vguard.VGuardFactory;

/**
 * Forwards only success to the wrapped callback. A null callback makes it a no-op.
 */
public final class DelegatingCallback extends VGuardFactory.Callback {
    private VGuardFactory factory;
    private VGuardFactory.Callback delegate;

    public DelegatingCallback(VGuardFactory vGuardFactory, Context context, VGuardFactory.Builder builder, VGuardFactory.Callback callback) {
        vGuardFactory.super(context, builder, (byte) 0);
        this.factory = vGuardFactory;
        this.delegate = callback;
    }

    @Override
    public final void success() {
        if (delegate != null) {
            delegate.success();
        }
    }
}
