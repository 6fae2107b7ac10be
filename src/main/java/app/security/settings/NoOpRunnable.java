/*
 * Runnable whose run does nothing; callers share the single INSTANCE.
 */
package app.security.settings;

public final class NoOpRunnable implements Runnable {
    public static final NoOpRunnable INSTANCE = new NoOpRunnable();

    @Override
    public final void run() {}
}
