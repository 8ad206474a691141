// Stand-in for com.google.android.gms.location.LocationRequest: a small working replacement written
// from the app's callers (ReservationAddressSelectFragment).
package com.google.android.gms.location;

/**
 * How often and how precisely LocationClient.requestLocationUpdates asks for positions.
 */
public class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;

    long mInterval = 3600000;
    long mFastestInterval = 600000;
    // Balanced power accuracy, which the client serves from the network provider.
    int mPriority = 102;

    public static LocationRequest create() {
        return new LocationRequest();
    }

    public LocationRequest setInterval(long millis) {
        mInterval = millis;
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        mFastestInterval = millis;
        return this;
    }

    public LocationRequest setPriority(int priority) {
        mPriority = priority;
        return this;
    }
}
