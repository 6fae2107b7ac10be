package com.caldefen.android;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class TaskRunner {
    private static String tag = TaskRunner.class.getSimpleName();
    public ExecutorService executor = Executors.newSingleThreadExecutor();
    public final CountDownLatch initLatch = new CountDownLatch(1);

    public final void execute(Runnable runnable) {
        char[] result = null;

        if (this.executor != null) {
            if (this.executor.isShutdown() || this.executor.isTerminated()) {
                // Recreate the executor and log the restart message.
                this.executor = Executors.newSingleThreadExecutor();
                char quote = (char) messageTable[8];
                char dollar =  (char) (101 - ( messageTable[8] - 1 ) * 4 );
                int j = 25 + quote * 3;
                result = new char[j];
                int index = 0;
                int last = j - 1;
                int start = dollar;
                int stride = 4 + (22 | quote);
                while (true) {
                    result[index] = (char) start;
                    if (index == last) {
                        String msg = new String(result).intern();
                        if (GuardState.databaseHandler != null && tag != null && msg != null) {
                            GuardState.databaseHandler.addLog(tag, msg, false);
                            break;
                        }
                        break;
                    }
                    start = start - messageTable[++stride];
                    ++index;
                }
            }
            this.executor.execute(runnable);
        }
    }


    private static final byte[] messageTable = new byte[]{
            20, 92, -124, 75, -19, 19, 2, -18, 1, 5,
            -3, 31, -18, -13, -4, 13, 6, -2, 69, -83,
            11, -13, 1, 16, -11, -8, 9, 78, -19, 19,
            2, -18, 1, 5, -3, 31, -18, -13, -4, 13,
            6, -2, 69, -71, -8, -5, 84, -83, 11, -13,
            1, 16, -11, -8, 9
    };
}
