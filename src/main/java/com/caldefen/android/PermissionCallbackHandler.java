/*
 * Routes a location permission result back to LocationGuard. A granted response resumes with
 * checkLastKnownLocation for the stored request. An error, a null response or a denial each end in
 * reportLocationFailure. The guard and request are fixed at construction and passed through
 * unchanged.
 */
package com.caldefen.android;

import com.caldefen.android.support.permission.PermissionResponse;
import com.caldefen.android.support.permission.PermissionResultCallback;

public final class PermissionCallbackHandler implements PermissionResultCallback {

    private LocationGuard guard;
    private LocationRequest request;


    public PermissionCallbackHandler(LocationGuard guard, LocationRequest request) {
        this.guard = guard;
        this.request = request;
    }

    @Override
    public final void onError(String error) {
        LocationGuard.reportLocationFailure(this.guard);
    }

    @Override
    public final void onResult(PermissionResponse permissionResponse) {
        if (permissionResponse != null) {
            if (permissionResponse.isGranted()) {
                LocationGuard.checkLastKnownLocation(this.guard, this.request);
            } else {
                LocationGuard.reportLocationFailure(this.guard);
            }
        } else {
            LocationGuard.reportLocationFailure(this.guard);
        }
    }
}
