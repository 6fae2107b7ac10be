/*
 * Wraps a Runnable with a thread name that TaskExecutor applies in debug mode, and stops an
 * OutOfMemoryError thrown by the task from leaving run; other throwables still propagate.
 */
package com.caldefen.android;

public final class NamedRunnable implements Runnable {

    private static final byte[] encodedName = {
        44, 36, -28, -15, 6, -3, -9, -27, 27, -15,
        -8, -21, -7, 2, -15
    };

    /**
     * This default runs for every instance, but the public constructor then replaces it with the
     * given name.
     */
    public String name = decodeName(0, -1, 0).intern();
    private final Runnable task;

    private NamedRunnable() {
        // Throwing null raises NullPointerException, so this constructor can never produce an
        // instance.
        throw null;
    }

    @Override
    public final void run() {
        try {
            task.run();
        } catch (OutOfMemoryError e1) {
            // ignore
        }
    }

    public NamedRunnable(String name, Runnable task) {
        this.task = task;
        this.name = name;
    }

    /**
     * Produces 12 bytes from a fixed start value, adding each next table byte plus 8. The value
     * and length arguments are not used as given, and with offset -1 it reads entries 4 through
     * 14, the last entry of the table.
     */
    private static String decodeName(int value, int offset, int length) {
        byte[] bytes = encodedName;
        int id = offset + 4;
        byte[] buff = new byte[12];
        int n = 0;
        value = 83;
        while (true) {
            n += 1;
            buff[(n - 1)] = (byte) value;
            if (n == 12) {
                break;
            }
            id++;
            offset = bytes[id];
            value = ((value + offset) + 8);
        }
        return new String(buff, 0);
    }

}
