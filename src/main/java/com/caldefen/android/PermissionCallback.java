package com.caldefen.android;

import com.caldefen.android.support.permission.PermissionResponse;
import com.caldefen.android.support.permission.PermissionResultCallback;

/**
 * Results go to the registered check callback when one is set, with the other argument null.
 * Otherwise VGuardImpl handles them itself.
 */
public final class PermissionCallback implements PermissionResultCallback {
    @Override
    public final void onError(String error) {
        if (VGuardImpl.getCheckCallback() != null) {
            VGuardImpl.getCheckCallback().onChecked(null, error);
        } else {
            VGuardImpl.logMessage(error);
        }
    }

    @Override
    public final void onResult(PermissionResponse permissionResponse) {
        if (VGuardImpl.getCheckCallback() != null) {
            VGuardImpl.getCheckCallback().onChecked(permissionResponse, null);
        } else {
            VGuardImpl.handlePermissionResponse(permissionResponse);
        }
    }
}
