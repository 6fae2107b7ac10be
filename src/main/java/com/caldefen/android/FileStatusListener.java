/*
 * Callbacks reporting the start, success, error or cancellation of work on a named file.
 */
package com.caldefen.android;

public interface FileStatusListener {
    void onStart(String fileName);
    void onSuccess(String fileName);
    void onError(String fileName);
    void onCancel(String fileName);
}
