// Stand-in for com.google.android.gms.maps.model.LatLng: a small working replacement written from the
// app's callers (TaxiTrackingFragment, ReservationAddressSelectFragment, cabInfo, RecentAddress,
// FoursquareNearByRequest, Way2ApiImpl).
package com.google.android.gms.maps.model;

/**
 * A position in degrees; two LatLngs with the same coordinates are equal.
 */
public final class LatLng {
    public final double latitude;
    public final double longitude;

    public LatLng(double latitude, double longitude) {
        // The values are kept as given, unlike the real LatLng, which clamps latitude to ±90 and
        // wraps longitude.
        this.latitude = latitude;
        this.longitude = longitude;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof LatLng)) {
            return false;
        }
        LatLng that = (LatLng) o;
        return Double.compare(latitude, that.latitude) == 0 && Double.compare(longitude, that.longitude) == 0;
    }

    @Override
    public int hashCode() {
        return 31 * Double.valueOf(latitude).hashCode() + Double.valueOf(longitude).hashCode();
    }
}
