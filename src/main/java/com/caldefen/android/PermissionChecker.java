package com.caldefen.android;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

public final class PermissionChecker {

    private static final byte[] permissionTable = new byte[]{
        88, -30, -52, -13, 12, -11, 13, -4, -7, -6,
        -55, 65, -12, 12, -6, -5, 9, -1, -11, 5,
        -2, -65, 34, 3, -17, 12, 6, 5, -31, 10,
        -1, 18, -16, -16, 1, 7, -11, 5, -3, 13
    };

    public static boolean hasPermission(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            byte base = permissionTable[34];
            int idx = (base - 1) * 3;
            char[] buf = new char[37 - idx];
            int pos = 0;
            int val = idx + 97;
            int ptr = 3 - (base - 1) * 2;
            while (true) {
                buf[pos] = (char) val;
                ptr++;
                if (pos == buf.length - 1) {
                    break;
                }
                val += permissionTable[ptr] + 1;
                pos++;
            }
            String permission = new String(buf).intern();
            return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
        }
        return true;
    }
}
