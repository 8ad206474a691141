// Stand-in for com.google.android.gms.maps.CameraUpdate: a small working replacement written from the
// app's callers (TaxiTrackingFragment, ReservationAddressSelectFragment).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

/**
 * A camera move: the point to centre and the zoom to show it at.
 */
public final class CameraUpdate {
    final LatLng mTarget;
    final float mZoom;

    CameraUpdate(LatLng target, float zoom) {
        mTarget = target;
        mZoom = zoom;
    }
}
