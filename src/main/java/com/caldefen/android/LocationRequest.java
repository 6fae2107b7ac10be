package com.caldefen.android;

/**
 * A pending location check: the geofence result comes back through ThreatCallback once the
 * location permission is answered (PermissionCallbackHandler).
 */
public interface LocationRequest extends ThreatCallback {
}
