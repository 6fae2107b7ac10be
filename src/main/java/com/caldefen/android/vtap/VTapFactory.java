package com.caldefen.android.vtap;

import android.content.Context;

/**
 * Hands the caller the smart token SDK.
 */
public class VTapFactory
{
    public static VTapInterface getInstance(Context context)
    {
        return VTapManager.getInstance(context);
    }
}
