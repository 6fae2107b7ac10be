package com.caldefen.android;

import android.os.Build;

import java.nio.charset.StandardCharsets;

public final class DeviceFingerprint {

    private static final byte[] salt = new byte[]{
        101, 91, -7, -92, -14, 13, -9, -8, 11
    };

    // Builds identity bytes from device attributes; the result is not kept.
    static {
        final StringBuilder ctx = new StringBuilder();
        final String fp = Build.FINGERPRINT;
        if (fp != null) {
            ctx.append(fp);
        }
        
        final String hw = readBuildField();
        if (hw != null) {
            ctx.append(hw);
        }
        
        ctx.toString().getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Empty; calling it runs the static initializer.
     */
    public static void warmUp() {
    }

    private static String readBuildField() {
        try {
            int e = 4;
            int t = 53 + 30;
            char[] k = new char[6];
            for (int i = 0; i < 6; i++) {
                k[i] = (char) (t);
                if (i == 5) {
                    break;
                }
                t += salt[e++];
            }
            String fieldName = new String(k).intern();
            return (String) Build.class.getField(fieldName).get(null);
        } catch (Exception e) {
            return null;
        }

    }
}
