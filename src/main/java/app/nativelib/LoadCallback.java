/*
 * Callback pair reporting whether a load succeeded or failed, with the cause.
 */
package app.nativelib;

public interface LoadCallback {
    void success();

    void failure(Throwable ex);
}
