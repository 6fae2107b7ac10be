package com.caldefen.android.support.permission;

/**
 * Receives the answer to a runtime permission request.
 */
public interface PermissionResultCallback {
    void onResult(PermissionResponse permissionResponse);

    void onError(String error);
}
