/*
 * Feeds Android location updates into a LocationGuard. Each fix is passed on together with a
 * ThreatCallback, then checked against the guard's range to set its verified flag.
 */
package com.caldefen.android;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

public final class LocationChangeListener implements LocationListener {
    private static final byte[] encodedStrings = {2, -41, 80, 102, -40, 39, 1, -41, 33, -14, -4, 17, -13, 4, -3, -36, 27, 8, -1, -17, 7, -11, 11, -84, 77, -3, -36, 33, -14, -4, 17, -13, 4, -3, -45, 35, -9, 11, -9, -4, -3, -58, -14, 85, -16, 9, -14, -1, 3, -80, 69, -4, 8, -11, -3, 7, -13, 0, -45, -28, 28, 8, -43, 29, 7, -13, 0};
    private ThreatCallback callback;
    /**
     * The guard that receives each fix and holds the verified flag this listener overwrites.
     */
    private LocationGuard tracker;

    public LocationChangeListener(LocationGuard locationGuard, ThreatCallback threatCallback) {
        this.tracker = locationGuard;
        this.callback = threatCallback;
    }

    @Override // android.location.LocationListener
    public final void onLocationChanged(Location location) {
        // The order is: report the fix with the callback, then store the in-range result as the
        // verified flag.
        LocationGuard.onLocationReceived(this.tracker, location, this.callback);
        LocationGuard locationGuard = this.tracker;
        // The flag is replaced on every fix, so it reflects only the most recent location and
        // never an earlier one.
        LocationGuard.setVerified(locationGuard, LocationGuard.isWithinRange(locationGuard, location));
    }

    /**
     * Provider and status changes are ignored, so disabling a provider leaves the last verified
     * value in place.
     */
    @Override // android.location.LocationListener
    public final void onProviderDisabled(String provider) {
    }

    @Override // android.location.LocationListener
    public final void onProviderEnabled(String provider) {
    }

    @Override // android.location.LocationListener
    public final void onStatusChanged(String provider, int status, Bundle extras) {
    }
}
