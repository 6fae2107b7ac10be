/*
 * Runs NamedRunnable tasks on one lazily created, process-wide fixed pool with twice as many
 * threads as processors and an unbounded queue. Before submitting a task, and before creating each
 * thread, it checks that more than 5% of the maximum heap is free. When that check fails, the task
 * is not submitted and only cancelled entries are purged, or no thread is made. Threads take the
 * task's name in debug mode and report uncaught throwables through VTrackWebService.
 */
package com.caldefen.android;

import com.caldefen.android.internal.vguard.webservice.VTrackWebService;
import com.caldefen.android.vguard.VGuardFactory;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class TaskExecutor {

    private static TaskExecutor instance;
    private final ThreadPoolExecutor executor;

    private TaskExecutor() {
        // Core and maximum sizes are equal and the queue is unbounded, so the pool never grows
        // past poolSize and extra tasks wait in the queue.
        executor = new ThreadPoolExecutor(poolSize, poolSize, 0, TimeUnit.MILLISECONDS,
            new LinkedBlockingQueue<>(), task -> createThread(task)
        );
    }

    /**
     * Example: 4 available processors give 8 threads.
     */
    private final static int poolSize = Runtime.getRuntime().availableProcessors() << 1;

    private static Thread createThread(Runnable task) {
        // Returning null, on low memory or any error, makes the pool skip creating that worker.
        Thread thread = null;
        if (hasFreeMemory()) {
            try {
                thread = new Thread(task);
                try {
                    if (VGuardFactory.debug && task instanceof NamedRunnable) {
                        thread.setName(((NamedRunnable) task).name);
                    }
                    thread.setUncaughtExceptionHandler((thread1, ex) -> handleUncaught(thread1, ex));
                } catch (OutOfMemoryError ignored) {
                }
            } catch (OutOfMemoryError e) {
                // ignore
            } catch (Throwable t) {
            }
        }
        return thread;
    }

    /**
     * Compares heap in use (totalMemory minus freeMemory) against maxMemory. For example, 196
     * MB used of 200 MB leaves 2%, which is not above 5%, so this returns false.
     */
    private static boolean hasFreeMemory() {
        long maxMemory = Runtime.getRuntime().maxMemory();
        long usedMemory = Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();
        float memoryUsage = (float) usedMemory / maxMemory;
        return (1 - memoryUsage) > 0.05F;
    }

    private static void handleUncaught(Thread thread, Throwable ex) {
        // Reports the throwable together with the shared app context from GuardState.
        VTrackWebService.reportUncaughtException(thread, ex, GuardState.getContext());
    }

    /**
     * synchronized so that concurrent first calls create only one instance.
     */
    public static synchronized TaskExecutor getInstance() {
        if (instance == null) {
            instance = new TaskExecutor();
        }
        return instance;
    }

    public final void execute(NamedRunnable task) {
        try {
            if (hasFreeMemory()) {
                executor.execute(task);
            } else {
                // When memory is low the given task is not submitted; purge only removes cancelled
                // Future tasks from the queue.
                executor.purge();
            }
        } catch (OutOfMemoryError e) {
        }
    }

    private static final byte[] encodedKey = {
        65,-41,-41,-20,13,-7,-18,-8,15,6,-1,22,-29,2,5,
        41,-49,21,4,-16,3,7,-1,28,-8,48,-39,1,-4,16,
        1,29,-22,-6,0,-1,-5
    };

}
