// Stand-in for com.google.android.gms.common.GooglePlayServicesClient: a small working replacement
// written from the app's callers (ReservationAddressSelectFragment).
package com.google.android.gms.common;

import android.os.Bundle;

public interface GooglePlayServicesClient {

    interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onDisconnected();
    }

    interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }
}
