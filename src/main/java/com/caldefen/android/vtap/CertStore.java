package com.caldefen.android.vtap;

import android.content.Context;

/**
 * The partner CA key and certificate store kept by the PKI TA, reached through this context.
 */
public class CertStore
{
    public final Context context;

    public CertStore(Context context)
    {
        this.context = context;
    }
}
