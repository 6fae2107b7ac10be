package com.caldefen.android.vtap;

import android.content.Context;

import vkey.android.vtap.LoadTaWrapper;

/**
 * Holds what an OTP request (TOTP, CR, TxS) needs: the context and the TA wrapper for the VM handle.
 */
public class OtpGenerator
{
    public final Context context;
    public final LoadTaWrapper vosWrapper;

    public OtpGenerator(Context context)
    {
        this.context = context;
        this.vosWrapper = LoadTaWrapper.getInstance(context);
    }
}
