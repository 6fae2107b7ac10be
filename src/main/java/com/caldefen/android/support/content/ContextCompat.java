package com.caldefen.android.support.content;

import android.content.Context;
import android.os.Process;

import java.io.File;

/**
 * The SDK's own copy of the context helpers it needs, done by the framework's Context.
 */
public final class ContextCompat {
    private ContextCompat() {
    }

    public static int checkSelfPermission(Context context, String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }

    public static File[] getExternalFilesDirs(Context context, String type) {
        return context.getExternalFilesDirs(type);
    }
}
