/*
 * Handles location updates for a LocationGuard the same way as LocationChangeListener. Each fix is
 * first passed on with the ThreatCallback, then tested with isWithinRange, and the result is
 * stored through setVerified.
 */
package com.caldefen.android;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

public final class LocationFallbackListener implements LocationListener {
    private static final byte[] encodedStrings = {95, 6, -42, -64, -33, 21, 13, 1, -10, 1, -9, -33, 33, -14, -4, 17, -13, 4, -3, -36, 27, 8, -1, -17, 7, -11, 11, -84, 77, -3, -36, 33, -14, -4, 17, -13, 4, -3, -45, 35, -9, 11, -9, -4, -3, -58, -14, 85, -16, 9, -14, -1, 3, -80, 69, -4, 8, -11, -3, 7, -13, 0, -45, -28, 28, 8, -43, 29, 7, -13, 0};
    private ThreatCallback callback;
    private LocationGuard tracker;

    public LocationFallbackListener(LocationGuard locationGuard, ThreatCallback threatCallback) {
        this.tracker = locationGuard;
        this.callback = threatCallback;
    }

    @Override // android.location.LocationListener
    public final void onLocationChanged(Location location) {
        // Reporting runs before setVerified, so the new range result is stored only after the
        // callback has been handed the fix.
        LocationGuard.onLocationReceived(this.tracker, location, this.callback);
        LocationGuard locationGuard = this.tracker;
        LocationGuard.setVerified(locationGuard, LocationGuard.isWithinRange(locationGuard, location));
    }

    /**
     * Provider enable, disable and status events do nothing; only onLocationChanged updates the
     * guard.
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
