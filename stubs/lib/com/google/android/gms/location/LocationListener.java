// Stand-in for com.google.android.gms.location.LocationListener: a small working replacement written
// from the app's callers (ReservationAddressSelectFragment).
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
    void onLocationChanged(Location location);
}
