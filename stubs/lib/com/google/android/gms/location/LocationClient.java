// Stand-in for com.google.android.gms.location.LocationClient: a small working replacement written
// from the app's callers (ReservationAddressSelectFragment), backed by android.location.LocationManager.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.GooglePlayServicesClient;

import java.util.ArrayList;
import java.util.List;

/**
 * connect() reports onConnected on the main looper; the connection never fails, so the failure
 * listener is never called. Positions come from the device's LocationManager.
 */
public class LocationClient {
    private static final String[] PROVIDERS = {
            LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER, LocationManager.PASSIVE_PROVIDER};

    private final LocationManager mLocationManager;
    private final GooglePlayServicesClient.ConnectionCallbacks mCallbacks;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final List<android.location.LocationListener> mUpdates = new ArrayList<android.location.LocationListener>();
    private boolean mConnected = false;

    private final Runnable mConnect = new Runnable() {
        @Override
        public void run() {
            mConnected = true;
            mCallbacks.onConnected(null);
        }
    };

    public LocationClient(Context context, GooglePlayServicesClient.ConnectionCallbacks callbacks,
                          GooglePlayServicesClient.OnConnectionFailedListener failedListener) {
        mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        mCallbacks = callbacks;
    }

    public void connect() {
        mHandler.post(mConnect);
    }

    public boolean isConnected() {
        return mConnected;
    }

    /**
     * Drops a pending connect and stops the updates asked for.
     */
    public void disconnect() {
        mHandler.removeCallbacks(mConnect);
        for (android.location.LocationListener listener : mUpdates) {
            mLocationManager.removeUpdates(listener);
        }
        mUpdates.clear();
        mConnected = false;
    }

    /**
     * The last known location of the first provider present that has one (GPS, network, passive),
     * or null.
     */
    public Location getLastLocation() {
        List<String> present = mLocationManager.getAllProviders();
        for (String provider : PROVIDERS) {
            if (present.contains(provider)) {
                Location location = mLocationManager.getLastKnownLocation(provider);
                if (location != null) {
                    return location;
                }
            }
        }
        return null;
    }

    /**
     * Listens to the first provider present, starting from GPS for high accuracy and from the
     * network otherwise, at the request's interval; positions arrive on the main looper.
     */
    public void requestLocationUpdates(LocationRequest request, final LocationListener listener) {
        android.location.LocationListener forward = new android.location.LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                listener.onLocationChanged(location);
            }
        };
        List<String> present = mLocationManager.getAllProviders();
        int first = request.mPriority == LocationRequest.PRIORITY_HIGH_ACCURACY ? 0 : 1;
        for (int i = first; i < PROVIDERS.length; i++) {
            if (present.contains(PROVIDERS[i])) {
                // Only the interval reaches the provider. The fastest interval is never read, and
                // a listener is dropped only by disconnect. The fused provider of the real client
                // honours the fastest interval.
                mLocationManager.requestLocationUpdates(PROVIDERS[i], request.mInterval, 0, forward,
                        Looper.getMainLooper());
                mUpdates.add(forward);
                return;
            }
        }
    }
}
