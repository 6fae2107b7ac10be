/*
 * Callback that each file task calls once with its finished or rejected result.
 */
package com.caldefen.android;

public interface FileIOListener {
    void onFileIOTaskComplete(FileIOResult result);
}
