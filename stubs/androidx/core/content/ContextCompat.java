// Stand-in for androidx.core.content.ContextCompat (AndroidX Core, not served here).
// Each call is the Context method of the same name on this SDK.
package androidx.core.content;

import android.content.Context;

import java.io.File;
import java.util.concurrent.Executor;

public class ContextCompat {

    protected ContextCompat() {
    }

    public static int checkSelfPermission(Context context, String permission) {
        return context.checkPermission(permission, android.os.Process.myPid(), android.os.Process.myUid());
    }

    public static int getColor(Context context, int id) {
        return context.getColor(id);
    }

    public static Executor getMainExecutor(Context context) {
        return context.getMainExecutor();
    }

    public static File[] getExternalFilesDirs(Context context, String type) {
        return context.getExternalFilesDirs(type);
    }
}
