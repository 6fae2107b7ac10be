package com.caldefen.android;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

public abstract class AsyncDispatcher {
    /**
     * Executes the task asynchronously with the given parameters.
     * @param params the parameters of the task
     */
    public final void execute(final Object... params) {

        final ExecutorService executor = this.executor;
        final boolean isCompleted = executor == null || executor.isTerminated() || executor.isShutdown();

        if (isCompleted) {
            return;
        }

        try {
            executor.execute(() -> {
                invokeDispatch(params);
            });
        } catch (RejectedExecutionException err) {
            onRejected(err);
        } finally {
            if (executor != null) {
                executor.shutdown();
            }
        }
    }

    private void invokeDispatch(final Object[] params) {
        doInBackground(params);
    }

    public abstract FileIOResult doInBackground(final Object... params);

    public abstract void onRejected(final RejectedExecutionException err);

    private final ExecutorService executor;

    {
        this.executor = Executors.newSingleThreadExecutor();
    }
}
