/*
 * Holds the application Context passed to it and exposes a public byte table that is filled once
 * when the class loads.
 */
package com.caldefen.android;

import android.content.Context;

public final class AppEnvironment {
    public final Context context;

    public AppEnvironment(Context context) {
        this.context = context;
    }

    public static final byte[] ENVIRONMENT_DATA;

    static {
        byte[] array_relative_mapping = { 65, -36, 110, 68, 1, 17, -17, 7, 3, 1, -3, -8, 9, 6, -21, 20, -14, 15, 0, -11, 5, -7, 12, -20, 6, 9, -13, 1, 10, -7, -1 };
        ENVIRONMENT_DATA = array_relative_mapping;
    }

}
