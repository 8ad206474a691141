// Stand-in for com.google.android.gms.maps.GoogleMap: a small working replacement written from the
// app's callers (TaxiTrackingFragment, ReservationAddressSelectFragment). It draws nothing: it keeps
// its markers (getMarkers, the stand-in's window on what would be drawn) and its camera position.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class GoogleMap {

    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);
    }

    public interface OnMapLongClickListener {
        void onMapLongClick(LatLng latLng);
    }

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    private final List<Marker> mMarkers = new ArrayList<Marker>();
    private CameraPosition mCameraPosition = new CameraPosition(new LatLng(0, 0), 0);
    private OnMapClickListener mOnMapClickListener;
    private OnMapLongClickListener mOnMapLongClickListener;
    private OnCameraChangeListener mOnCameraChangeListener;

    GoogleMap() {
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        mMarkers.add(marker);
        return marker;
    }

    public void clear() {
        mMarkers.clear();
    }

    /**
     * The markers on the map, oldest first.
     */
    public List<Marker> getMarkers() {
        return Collections.unmodifiableList(mMarkers);
    }

    /**
     * Moves the camera at once and reports the new position to the camera listener.
     */
    public void animateCamera(CameraUpdate update) {
        // The real map animates over time and reports the change afterwards. Here the listener
        // runs inside this call, before it returns.
        mCameraPosition = new CameraPosition(update.mTarget, update.mZoom);
        if (mOnCameraChangeListener != null) {
            mOnCameraChangeListener.onCameraChange(mCameraPosition);
        }
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mOnMapClickListener = listener;
    }

    public void setOnMapLongClickListener(OnMapLongClickListener listener) {
        mOnMapLongClickListener = listener;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        mOnCameraChangeListener = listener;
    }

    public void setMyLocationEnabled(boolean enabled) {
        // The placeholder map draws no my-location layer.
    }

    /**
     * A tap on the placeholder view, which has no geography, counts as a tap on the camera's target.
     */
    void onPlaceholderClick(boolean longClick) {
        if (longClick) {
            if (mOnMapLongClickListener != null) {
                mOnMapLongClickListener.onMapLongClick(mCameraPosition.target);
            }
        } else if (mOnMapClickListener != null) {
            mOnMapClickListener.onMapClick(mCameraPosition.target);
        }
    }
}
