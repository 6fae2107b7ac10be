// Stand-in for androidx.core.app.JobIntentService (AndroidX Core, not served here).
// enqueueWork starts the service with the work Intent (as JobIntentService did before Android O);
// the service hands each Intent, one at a time, to onHandleWork on a worker thread and stops
// itself when the queue is empty. The service must be declared in the manifest.
package androidx.core.app;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class JobIntentService extends Service {
    private ExecutorService worker;

    public JobIntentService() {
    }

    public static void enqueueWork(Context context, Class<?> cls, int jobId, Intent work) {
        if (work == null) {
            throw new IllegalArgumentException("work must not be null");
        }
        context.startService(new Intent(work).setComponent(new ComponentName(context, cls)));
    }

    protected abstract void onHandleWork(Intent intent);

    @Override
    public void onCreate() {
        super.onCreate();
        worker = Executors.newSingleThreadExecutor();
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        worker.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    onHandleWork(intent);
                } finally {
                    stopSelf(startId);
                }
            }
        });
        return START_REDELIVER_INTENT;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        worker.shutdown();
    }
}
