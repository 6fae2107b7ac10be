package com.caldefen.android;

import com.caldefen.android.support.permission.PermissionResponse;
import com.caldefen.android.support.permission.PermissionResultCallback;

public final class PermissionCallbackHandler implements PermissionResultCallback {

    private LocationGuard handler;
    private LocationRequest request;


    public PermissionCallbackHandler(LocationGuard guard, LocationRequest request) {
        handler = guard;
        this.request = request;
    }

    @Override
    public final void onError(String str) {
        LocationGuard.reportLocationFailure(this.handler);
    }

    @Override
    public final void onResult(PermissionResponse permissionResponse) {
        if (permissionResponse != null) {
            if (permissionResponse.isGranted()) {
                LocationGuard.checkLastKnownLocation(this.handler, this.request);
            } else {
                LocationGuard.reportLocationFailure(this.handler);
            }
        } else {
            LocationGuard.reportLocationFailure(this.handler);
        }
    }
}
