/*
 * Checks the device location against a configured centre and radius and flags mock locations.
 * checkLastKnownLocation needs one provider enabled; otherwise it queues a failure dialog. It uses
 * a last-known fix at most two minutes old directly, and otherwise registers two listeners from
 * the main looper. Each fix it evaluates gets a mock check, which reports a threat and queues a
 * dialog, and a distance check; leaving the radius unregisters both listeners and posts an
 * out-of-range dialog. locationVerified holds the latest outcome and is read and written through
 * static accessors.
 */
package com.caldefen.android;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

public final class LocationGuard {
    /**
     * Starts false; checkLastKnownLocation, setVerified and reportLocationFailure update it.
     */
    public boolean locationVerified = false;
    /**
     * Delta table read by decodeString; entries also serve as its arguments.
     */
    public static final byte[] encodedChars = {75, -101, 41, -109, 17, -4, -1, -14, 8, 5, -85, 75, 2, -13, -3, 18, -12, 5, -2, -53, -27, -42, 25, 45, -21, 16, -15, -69, 66, 11, 5, -10, -9, -69, 77, 0, 4, -85, 81, -14, -3, 1, 3, 12, -18, -70, 81, -14, 11, 3, -17, 13, 0, -16, -2, -69, 79, -12, 12, -6, -5, 9, -1, -11, 5, -2, -67, -13, 32, 1, -1, 1, 13, -1, 11, -29, 11, -15, 16, 0, -15, 25, -20, 2, -13, -3, 18, -12, 5, -2, -3, 10, -1, -4, 4, -8, -72, 81, -14, 7, 1, 6, -18, -17, 26, -13, -4, 18, -16, 13, -84, 69, 8, 2, -83, 70, 8, 2, -2, -18, 0, -6, 0, -37, 34, -13, -3, 18, -12, 5, -2, -35, 28, 9, 0, -16, 8, -10, 12, 0, -76, 0, -3, 1, 4, -4, -70, 75, 2, -13, -3, 18, -12, 5, -2, -79, 72, 9, -84, 69, 11, -14, 13, -12, -73, 68, 8, 0, 5, -15, 0, -61, -13, 64, 14, -1, -81, 72, 9, -84, 84, -3, -11, 4, -8, -72, 66, -3, 1, 4, -4, -70, 75, 2, -13, -3, 18, -12, 5, -2, -78, 14, -1, -81, 71, -8, 17, -84, 77, 0, -80, 75, 2, -13, -3, 18, -12, 5, -2, 29, 9, -10, -2, 8, -12, 1, -70, 68, 8, -14, 0, 9, -8, -2, -68, 8, 2, -3, 10, -1, -4, 4, -8, -72, 81, -14, 7, 1, 6, -18, -17, 26, -13, -4, 18, -16, 13, -84, 69, 8, 2, -83, 77, -10, 14, 2, -9, 2, -8, -10, 14, 2, -9, 2, -8, -13, 12, -11, 13, -4, -7, -6, -55, 65, -12, 12, -6, -5, 9, -1, -11, 5, -2, -65, 18, 1, -1, 1, 13, -1, 11, -29, 11, -15, 16, 0, -15, 25, -20, 2, -13, -3, 18, -12, 5, -2, 8, 2, -7, 33, -13, 7, -32, 34, -13, -3, 18, -12, 5, -2, -44, 36, -4, -3, 7, -32, 22, 14, 2, -9, 2, -8, -32, 34, -13, -3, 18, -12, 5, -2, -35, 28, 9, 0, -16, 8, -10, 12, -83, 72, 9, -84, 77, 6, -10, -1, 32, -80, 64, 20, -22, 7, 2, -12, 0, 9, -8, -70, 70, 8, 2, -84, 79, 1, -4, 6, -14, -6, 0, 12, 0, -83, 2, -13, -3, 18, -12, 5, -2, 14, -1, -81, 72, 9, -84, 77, 0, 4, -85, 86, -15, 10, -13, 0, 4, -79, 81, -18, 2, 4, 11, -3, 29, 9, -42, 30, 8, -12, 1, -39, 40, 2, -40, 34, -13, -3, 18, -12, 5, -2, -35, 28, 9, 0, -16, 8, -10, 12, -83, 72, 9, -84, 77, 6, -10, -1, 14, -1, -81, 72, 9, -84, 86, -15, 10, -13, 0, 4, -79, 81, -18, 2, 4, 11, -3, -3, 9, -17, 6, -2, 8, -12, 1};
    private final double latitude;
    private final double longitude;
    /**
     * Metres, compared inclusively against the haversine distance in isWithinRadius.
     */
    private final double radius;
    public final Context context;
    public final boolean strict;
    /**
     * Set by the constructor; registerLocationUpdates fetches it again if it is null.
     */
    private LocationManager locationManager;
    /**
     * Created fresh by each startLocationListeners call and unregistered by isWithinRadius when a
     * fix is out of range.
     */
    private LocationChangeListener gpsListener;
    private LocationFallbackListener networkListener;

    // Entry point for callers outside this class; the second argument is unused
    public LocationGuard(LocationGuard.LocationConfig config, byte unused) {
        this(config);
    }

    /**
     * Marks the notifier ready, queues a type-5 dialog built from the session values and clears
     * the verified flag, the same steps as the disabled-provider branch.
     */
    public static void reportLocationFailure(LocationGuard guard) {
        StateNotifier.getInstance().ready = true;
        DialogItem item = new DialogItem(guard.context, 5, GuardState.sessionToken, GuardState.sessionId, GuardState.hashKey);
        StateNotifier.getInstance();
        StateNotifier.enqueue(item);
        guard.locationVerified = false;
    }

    public static boolean isLocationVerified(LocationGuard guard) {
        return guard.locationVerified;
    }

    /**
     * Compares strict and the three coordinates with ==, ignoring context, so a NaN coordinate
     * never compares equal.
     */
    @Override
    public final boolean equals(Object other) {
        if (other instanceof LocationGuard) {
            LocationGuard guard = (LocationGuard) other;
            return guard.strict == this.strict && guard.latitude == this.latitude && guard.longitude == this.longitude && guard.radius == this.radius;
        } else {
            return false;
        }
    }

    private LocationGuard(LocationGuard.LocationConfig config) {
        super();
        this.strict = config.strict;
        this.latitude = config.latitude;
        this.longitude = config.longitude;
        this.radius = config.radius;
        this.context = config.context;
        // The config must carry a non-null context, since the location service is looked up here.
        this.locationManager = (LocationManager) this.context.getSystemService(decodeString(encodedChars[101], -(encodedChars[114]), encodedChars[99]));
    }

    /**
     * Runs only the mock check; no distance check happens on this path.
     */
    public static void onLocationReceived(LocationGuard guard, Location location, ThreatCallback callback) {
        guard.handleMockLocation(location, callback);
    }

    /**
     * Uses the signature and OS version values, unlike the session values in the failure path.
     */
    private void reportOutOfRange() {
        DialogItem item = new DialogItem(this.context, 5, GuardState.signature, GuardState.osVersion, GuardState.hashKey);
        StateNotifier.getInstance();
        StateNotifier.enqueue(item);
    }

    /**
     * Sets the notifier ready before anything else. For example, a fix 90,000 ms old is checked
     * directly, while one 150,000 ms old starts the listeners.
     */
    public static void checkLastKnownLocation(LocationGuard guard, ThreatCallback callback) {
        StateNotifier.getInstance().ready = true;
        if (guard.locationManager.isProviderEnabled(decodeString(encodedChars[41], 240, encodedChars[43]))) {
            Location lastKnown = guard.locationManager.getLastKnownLocation(decodeString(encodedChars[9], 206, encodedChars[9]));
            if (lastKnown != null) {
                // getTimeInMillis is epoch time whatever the zone, so the zone does not change the
                // computed age.
                Calendar now = Calendar.getInstance(TimeZone.getTimeZone(decodeString(encodedChars[41], encodedChars[41] | 356, encodedChars[425])));
                // A fix older than two minutes is refreshed through listeners
                if (now.getTimeInMillis() - lastKnown.getTime() > 120000L) {
                    guard.startLocationListeners(callback);
                } else {
                    // The mock check runs before the distance check, and both may queue a dialog
                    // for the same fix.
                    guard.handleMockLocation(lastKnown, callback);
                    guard.locationVerified = guard.isWithinRadius(lastKnown);
                }
            } else {
                // With no fix at all the listeners start, and the verified flag is left unchanged.
                guard.startLocationListeners(callback);
            }
        } else {
            DialogItem item = new DialogItem(guard.context, 5, GuardState.sessionToken, GuardState.sessionId, GuardState.hashKey);
            StateNotifier.getInstance();
            StateNotifier.enqueue(item);
            guard.locationVerified = false;
        }

    }

    /**
     * Has the same side effects as isWithinRadius: leaving the radius unregisters the listeners
     * and posts a dialog.
     */
    public static boolean isWithinRange(LocationGuard guard, Location location) {
        return guard.isWithinRadius(location);
    }

    /**
     * Returns its argument, so a caller can store and use the value in one expression.
     */
    public static boolean setVerified(LocationGuard guard, boolean verified) {
        guard.locationVerified = verified;
        return verified;
    }

    // Haversine distance in meters to the configured center
    private boolean isWithinRadius(Location location) {
        double lat2 = location.getLatitude();
        double lon2 = location.getLongitude();
        double latDiff = (this.latitude - lat2) * Math.PI / 180.0D;
        double lonDiff = (this.longitude - lon2) * Math.PI / 180.0D;
        double a1 = Math.sin(latDiff / 2.0D) * Math.sin(latDiff / 2.0D);
        double a2 = Math.cos(lat2 * Math.PI / 180.0D) * Math.cos(this.latitude * Math.PI / 180.0D) * Math.sin(lonDiff / 2.0D) * Math.sin(lonDiff / 2.0D);
        double a = a1 + a2;
        // With Earth's radius of 6371 km, latDiff 0.001 rad and lonDiff 0 give a of about 2.5e-7,
        // c of 0.001 and about 6371 m.
        double c = 2.0D * Math.atan2(Math.sqrt(a), Math.sqrt(1.0D - a));
        double distanceMeters = c * 6371.0D * 1000.0D;
        boolean withinRadius = distanceMeters <= this.radius;
        // Returns false at once while the dialog is posted to the main looper to run later; a fix
        // inside the radius has no side effects.
        if (!withinRadius) {
            if (this.gpsListener != null) {
                this.locationManager.removeUpdates(this.gpsListener);
            }

            if (this.networkListener != null) {
                this.locationManager.removeUpdates(this.networkListener);
            }

            (new Handler(Looper.getMainLooper())).post(() -> {
                this.reportOutOfRange();
            });
        }

        return withinRadius;
    }

    /**
     * The listeners are created on the calling thread, and registration is posted to the main
     * looper so their callbacks have a looper.
     */
    private void startLocationListeners(ThreatCallback callback) {
        this.gpsListener = new LocationChangeListener(this, callback);
        this.networkListener = new LocationFallbackListener(this, callback);
        (new Handler(Looper.getMainLooper())).post(() -> {
            this.registerLocationUpdates();
        });
    }

    private void registerLocationUpdates() {
        if (this.locationManager == null) {
            this.locationManager = (LocationManager) this.context.getSystemService(decodeString(encodedChars[101], -(encodedChars[114]), encodedChars[99]));
        }

        // Each listener is registered with its own provider string, with at least 30,000 ms and
        // 100 m between updates.
        this.locationManager.requestLocationUpdates(decodeString(encodedChars[9], 206, encodedChars[9]), 30000L, 100.0F, this.networkListener);
        this.locationManager.requestLocationUpdates(decodeString(encodedChars[41], 240, encodedChars[43]), 30000L, 100.0F, this.gpsListener);
    }

    /**
     * Only mock fixes have an effect: one parsed threat goes to the callback with a null second
     * argument, then a type-5 dialog is queued.
     */
    private void handleMockLocation(Location location, ThreatCallback callback) {
        if (location.isFromMockProvider()) {
            ArrayList threats = new ArrayList();
            threats.add(ThreatInfo.parseFromJson(decodeString(encodedChars[15], encodedChars[15] | 141, -(encodedChars[330]))));
            callback.onThreatsFound(threats, null);
            DialogItem item = new DialogItem(this.context, 5, GuardState.signature, GuardState.osVersion, GuardState.hashKey);
            StateNotifier.getInstance();
            StateNotifier.enqueue(item);
        }

    }

    // Rebuilds a string from the delta table, starting at the given offset
    public static String decodeString(int length, int offset, int base) {
        // Produces length + 2 bytes: the first is 115 - base, and each next adds the table entry
        // from index 475 - offset onward plus 1, wrapping at the byte cast; length 0 gives two
        // bytes from one entry.
        int size = length + 2;
        int index = 475 - offset;
        int value = 115 - base;
        byte[] buffer = new byte[size];
        int position = -1;
        int last = size - 1;
        while (true) {
            position++;
            buffer[position] = (byte) value;
            if (position == last) {
                return new String(buffer, 0).intern();
            }
            byte delta = encodedChars[index];
            index++;
            value = value + delta + 1;
        }
    }

    /**
     * Mutable settings that the private constructor copies, so later changes do not affect a guard
     * already built.
     */
    public static final class LocationConfig {
        public final Context context;
        public boolean strict;
        public double latitude;
        public double longitude;
        public double radius;

        /**
         * Only the context is set here; strict stays false and the coordinates and radius stay 0.0
         * until assigned.
         */
        public LocationConfig(Context context) {
            this.context = context;
        }
    }
}
