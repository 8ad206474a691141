// Stand-in for com.google.android.gms.maps.model.Marker: a small working replacement written from the
// app's callers (TaxiTrackingFragment, ReservationAddressSelectFragment).
package com.google.android.gms.maps.model;

/**
 * A marker on the stand-in GoogleMap; it keeps its position, title and icon.
 */
public final class Marker {
    private LatLng mPosition;
    private String mTitle;
    private final BitmapDescriptor mIcon;

    public Marker(MarkerOptions options) {
        mPosition = options.mPosition;
        mTitle = options.mTitle;
        mIcon = options.mIcon;
    }

    public LatLng getPosition() {
        return mPosition;
    }

    public void setPosition(LatLng position) {
        mPosition = position;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public void showInfoWindow() {
        // The placeholder map draws no info windows.
    }
}
