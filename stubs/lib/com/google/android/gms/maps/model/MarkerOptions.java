// Stand-in for com.google.android.gms.maps.model.MarkerOptions: a small working replacement written
// from the app's callers (TaxiTrackingFragment, ReservationAddressSelectFragment).
package com.google.android.gms.maps.model;

/**
 * The settings GoogleMap.addMarker makes a Marker from.
 */
public final class MarkerOptions {
    LatLng mPosition;
    String mTitle;
    BitmapDescriptor mIcon;
    boolean mDraggable;

    public MarkerOptions position(LatLng position) {
        mPosition = position;
        return this;
    }

    public MarkerOptions title(String title) {
        mTitle = title;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        mIcon = icon;
        return this;
    }

    public MarkerOptions draggable(boolean draggable) {
        mDraggable = draggable;
        return this;
    }

    public LatLng getPosition() {
        return mPosition;
    }
}
