// Stand-in for com.google.android.gms.maps.model.BitmapDescriptor: a small working replacement written
// from the app's callers (TaxiTrackingFragment, ReservationAddressSelectFragment).
package com.google.android.gms.maps.model;

/**
 * A marker image, named by its drawable resource.
 */
public final class BitmapDescriptor {
    final int mResourceId;

    BitmapDescriptor(int resourceId) {
        mResourceId = resourceId;
    }
}
