// Stand-in for com.google.android.gms.maps.model.CameraPosition: a small working replacement written
// from the app's callers (ReservationAddressSelectFragment).
package com.google.android.gms.maps.model;

/**
 * Where the map's camera points and how far it is zoomed.
 */
public final class CameraPosition {
    public final LatLng target;
    public final float zoom;

    public CameraPosition(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
