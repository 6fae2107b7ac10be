// Stand-in for com.google.android.gms.tasks.Tasks (Google Play services, not served here):
// forResult makes a task already completed with its result.
package com.google.android.gms.tasks;

import java.util.concurrent.Executor;

public final class Tasks {

    private Tasks() {
    }

    public static <TResult> Task<TResult> forResult(final TResult result) {
        return new Task<TResult>() {
            @Override
            public boolean isSuccessful() {
                return true;
            }

            @Override
            public TResult getResult() {
                return result;
            }

            @Override
            public Task<TResult> addOnCompleteListener(final OnCompleteListener<TResult> listener) {
                final Task<TResult> task = this;
                TaskExecutors.MAIN_THREAD.execute(new Runnable() {
                    @Override
                    public void run() {
                        listener.onComplete(task);
                    }
                });
                return this;
            }

            @Override
            public Task<TResult> addOnSuccessListener(Executor executor, final OnSuccessListener<? super TResult> listener) {
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        listener.onSuccess(result);
                    }
                });
                return this;
            }

            @Override
            public Task<TResult> addOnFailureListener(Executor executor, OnFailureListener listener) {
                return this;
            }
        };
    }
}
